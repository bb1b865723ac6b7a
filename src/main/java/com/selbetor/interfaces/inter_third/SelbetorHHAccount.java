/*
 * Declares the Retrofit endpoints for the HH account lifecycle. These cover creating accounts and
 * adding or removing members, activating service packages directly or by activation code, and
 * managing activation codes. They also cover buying service packages through several payment
 * channels, giving, accepting and rejecting HH cards, checking account expiry and reading medical
 * records. Almost every method takes the caller's Authorization token as a header. sendECGData2HH
 * instead authenticates with Nonce, CurTime and CheckSum headers plus a userToken query, so its
 * caller must compute those values itself. A purchase starts with one of the order calls, which
 * returns a ResultPassHelper, and completeOrder later reports the outcome for the order id. Null
 * @Query values are omitted from the URL, while a null @Path value makes Retrofit throw when the
 * request is built.
 */
package com.selbetor.interfaces.inter_third;

import com.selbetor.model.domain.enumutil.CommonStatus;
import com.selbetor.model.domain.enumutil.HHCardSource;
import com.selbetor.model.domain.enumutil.HHCardStatus;
import com.selbetor.model.domain.enumutil.HHGiftCardTransacStatus;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.HHActivationCode;
import com.selbetor.model.domain.model.HHCard;
import com.selbetor.model.domain.model.HHData;
import com.selbetor.model.domain.model.HHGiftCardTransaction;
import com.selbetor.model.domain.model.HHMedicalRecord;
import com.selbetor.model.domain.model.HHResult;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.domain.model.UserChargePath;
import com.selbetor.model.domain.model.VideoServicePackage;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * HH 相关 API
 */
public interface SelbetorHHAccount {

    //创建 HH 账号
    @POST("hhaccount")
    Call<ResultPassHelper> createHHAccount(@Header("Authorization") String token, @Body HHAccount hhAccount);

    //获得 HH 账号
    @GET("hhaccount/{idCardNo}")
    Call<HHAccount> getHHAccount(@Header("Authorization") String token, @Path("idCardNo") String idCardNo);

    //更新 HH 账号
    @PUT("hhaccount")
    Call<ResultPassHelper> updateHHAccount(@Header("Authorization") String token, @Body HHAccount hhAccount);

    //为用户添加成员
    @POST("hhaccount/addMember")
    Call<HHAccount> addHHMember(@Header("Authorization") String token, @Query("memberID") String registedPatientId,
                                @Query("idCard") String idCard);

    //为用户删除成员
    @POST("hhaccount/deleteMember")
    Call<HHAccount> deleteHHMember(@Header("Authorization") String token, @Query("memberID") String registedPatientId,
                                   @Query("idCard") String idCard);

    //激活 HH 账号
    @POST("hhaccount/addPackageOnHH")
    Call<ResultPassHelper> activeHHAccount(@Header("Authorization") String token,@Query("registeredUserId")String registeredUserId,
                                           @Query("hhPackageId")Integer chargePackageId);
    //通过激活码激活 HH 账号
    @POST("hhaccount/addPackageOnHHWithCode")
    Call<ResultPassHelper> activeHHAccountWithCode(@Header("Authorization") String token,@Query("registeredUserId")String registeredUserId,
                                                   @Query("activationCode")String activationCode);

    //记录用户信息上传到 HH 的行为日志
    @POST("hhaccount/uploadUrlToHH/log")
    Call<ResultPassHelper> logUploadUrlToHH(@Header("Authorization") String token, @Query("logs") String logs);

    //给 HH 发送心电图数据
    @POST("uploadDataByUserToken/")
    Call<HHResult> sendECGData2HH(@Header("Nonce") String nonce,
                                  @Header("CurTime") String curTime,
                                  @Header("CheckSum") String checkSum,
                                  @Query("userToken") String uuid,
                                  @Query("sdkProductId") String productId,
                                  @Body HHData hhData);

    //创建HH激活码
    @POST("hhActivationCode")
    Call<ResultPassHelper> createHHActivationCode(@Header("Authorization") String token ,@Body HHActivationCode hhActivationCode);

    //更新HH激活码
    @PUT("hhaccount/hhActivationCode")
    Call<ResultPassHelper> updateHHActivationCode(@Header("Authorization") String token ,@Body HHActivationCode hhActivationCode);

    //删除HH激活码
    @DELETE("hhaccount/hhActivationCode/{hhActCodeId}")
    Call<ResultPassHelper> deleteHHActivationCode(@Header("Authorization") String token,@Path("hhActCodeId")Long hhActCodeId);

    //按使用者获取HH激活码
    @GET("hhaccount/hhActivationCode/{usedBy}")
    Call<HHActivationCode> getHHActivationCode(@Header("Authorization") String token,@Path("usedBy")String usedBy);

    /***************
     * HH Card
     **************/
    //查询可购买的服务套餐
    @GET("videoServicePackage/pac/available")
    Call<List<VideoServicePackage>> queryAvailableServicePackage(@Header("Authorization") String token);

    // 用现金购买服务套餐
    @GET("videoServicePurchase/alipay/registeredUser/{idCardNo}")
    Call<ResultPassHelper> getAlipayOrder(@Header("Authorization") String token, @Path("idCardNo") String idCardNo, @Query("amount") Integer amount,
                                          @Query("servicePackageId") Long servicePackageId, @Query("referralPhone") String referralPhone,
                                          @Query("deductRate") Float deductRate, @Query("activeCard") Boolean activeCard);
    /**
     * This overloads the six-parameter getAlipayOrder on the wepay path, but sends the amount
     * under the query key "ammount" instead of "amount". A null referralPhone, deductRate or
     * activeCard simply drops that key.
     */
    @GET("videoServicePurchase/wepay/registeredUser/{idCardNo}")
    Call<ResultPassHelper> getWepayPrepayId(@Header("Authorization") String token, @Path("idCardNo") String idCardNo, @Query("ammount") Integer amount,
                                            @Query("servicePackageId") Long servicePackageId, @Query("referralPhone") String referralPhone,
                                            @Query("deductRate") Float deductRate, @Query("activeCard") Boolean activeCard);

    // 是否已经有人使用过同行邀请
    @GET("videoServicePackage/yyRefererBonusUsed/{idCardNo}")
    Call<ResultPassHelper> checkIfRefererBonusUsed(@Header("Authorization") String token, @Path("idCardNo") String idCardNo);

// 用不同的支付通道购买服务套餐
    @GET("DTPVideoServiceRenew/wepay/registeredUser/{idCardNo}")
    Call<ResultPassHelper> getWepayPrepayId(@Header("Authorization") String token, @Path("idCardNo") String idCardNo, @Query("ammount") Integer amount);
    /**
     * This is one of three getAlipayOrder overloads, and Java chooses among them by argument list.
     * For example, (token, id, 100) reaches this DTPVideoServiceRenew path. Adding a String
     * service argument reaches the ecgData path, and adding the package and referral arguments
     * reaches videoServicePurchase.
     */
    @GET("DTPVideoServiceRenew/alipay/registeredUser/{idCardNo}")
    Call<ResultPassHelper> getAlipayOrder(@Header("Authorization") String token, @Path("idCardNo") String idCardNo, @Query("amount") Integer amount);
    /**
     * The extra "purchase" segment separates this from the three-argument getWepayPrepayId
     * overload, which otherwise sends the same arguments. The amount goes under the key "ammount".
     */
    @GET("DTPVideoServiceRenew/wepay/purchase/registeredUser/{idCardNo}")
    Call<ResultPassHelper> getPurchaseWepayPrepayId(@Header("Authorization") String token, @Path("idCardNo") String idCardNo, @Query("ammount") Integer amount);
    /**
     * This is the purchase counterpart of the three-argument getAlipayOrder. The amount goes under
     * the key "amount".
     */
    @GET("DTPVideoServiceRenew/alipay/purchase/registeredUser/{idCardNo}")
    Call<ResultPassHelper> getPurchaseAlipayOrder(@Header("Authorization") String token, @Path("idCardNo") String idCardNo, @Query("amount") Integer amount);
    /**
     * This is the UnionPay channel, and like the wepay calls it sends the amount under the key
     * "ammount".
     */
    @GET("DTPVideoServiceRenew/unionpay/videoService/registeredUser/{idCardNo}")
    Call<ResultPassHelper> getUnionTransactionNo(@Header("Authorization") String token, @Path("idCardNo") String idCardNo,  @Query("ammount") Integer amount);
    // 支付宝购买单次服务
    @GET("ecgData/alipay/registeredUser/purchase/service/{idCardNo}")
    Call<ResultPassHelper> getAlipayOrder(@Header("Authorization") String token, @Path("idCardNo") String idCardNo, @Query("amount") Integer amount, @Query("service") String service);


    //赠送/转赠HH Card
    @POST("videoServicePackage/hhCard/giveAsGift")
    Call<ResultPassHelper> giveHHCardAsGift(@Header("Authorization") String token,@Query("cardId") Long cardId,
                                            @Query("recvCellPhone") String  recvCellPhone);

    //接受赠送/转赠HH Card
    @PUT("videoServicePackage/hhCard/acceptGift")
    Call<ResultPassHelper> acceptGiftHHCard(@Header("Authorization") String token,@Query("giftTransacId") Long giftTransacId,
                                            @Query("recvId") String  recvId);

    //拒绝赠送/转赠HH Card
    @PUT("videoServicePackage/hhCard/rejectGift")
    Call<ResultPassHelper> rejectGiftHHCard(@Header("Authorization") String token,@Query("giftTransacId") Long giftTransacId,
                                            @Query("recvId") String  recvId);

    //查询HH Card
    @GET("videoServicePackage/hhCard/query")
    Call<List<HHCard>> queryHHCard(@Header("Authorization") String token,@Query("packageId") String packageId,
                                   @Query("ownerId") String ownerId,@Query("source") HHCardSource source,
                                   @Query("status") HHCardStatus status,@Query("page") Integer page,
                                   @Query("pageCount") Integer pageCount);
    //查询赠送/转赠HH Card的记录
    @GET("videoServicePackage/hhCard/giftCard/query")
    Call<List<HHGiftCardTransaction>> queryHHGiftCardTransaction(@Header("Authorization") String token,
                                                                 @Query("fromUser") String fromUser,
                                                                 @Query("recvCellPhone") String recvCellPhone,
                                                                 @Query("status") HHGiftCardTransacStatus status,
                                                                 @Query("page") Integer page,
                                                                 @Query("pageCount") Integer pageCount);
    //批量获取最新赠送/转赠HH Card的记录
    @GET("videoServicePackage/hhCard/latestGiftCardTransaction/")
    Call<List<HHGiftCardTransaction>> getLatestHHGiftCardTransaction(@Header("Authorization") String token,@Query("hhCardIds") List<Long> HHCardIds);

    //使用现金购买的订单支付成功后处理所选择的套餐
    @POST("videoServicePurchase/completeOrder/{orderId}")
    Call<ResultPassHelper> completeOrder(@Header("Authorization") String token,@Path("orderId") String orderId,
                                          @Query("paySource") UserChargePath userChargePath,
                                          @Query("status") CommonStatus commonStatus,
                                          @Query("message") String msg);

    /**
     * The card id is the only input and travels in the path, so the POST has no body.
     */
    @POST("hhaccount/applyHHCardWithID/{id}")
    Call<ResultPassHelper> applyHHCardWithID(@Header("Authorization") String token, @Path("id") Long cardId);

    /**
     * This looks the account up by ID card number and returns a ResultPassHelper rather than a
     * date or a boolean.
     */
    @GET("hhaccount/expirationCheck/yuanyuan/{idCardNo}")
    Call<ResultPassHelper> checkYuanyuanAccountExpiration(@Header("Authorization") String token, @Path("idCardNo") String idCardNo);

    /**
     * The extra "phone" segment makes this a two-segment path, so a phone number cannot be
     * mistaken for an ID card number on the route above.
     */
    @GET("hhaccount/expirationCheck/yuanyuan/phone/{cellPhone}")
    Call<ResultPassHelper> checkYuanyuanAccountExpirationByPhone(@Header("Authorization") String token, @Path("cellPhone") String cellPhone);

    /**
     * This uses the same ID-card lookup shape as the yuanyuan check but a separate "dtp" path.
     */
    @GET("hhaccount/expirationCheck/dtp/{idCardNo}")
    Call<ResultPassHelper> checkDTPAccountExpiration(@Header("Authorization") String token, @Path("idCardNo") String idCardNo);


    /**
     * The startDate, endDate and hhPrimaryId filters are optional query parameters, and passing
     * null leaves each one off. The Long bounds are sent as their decimal text.
     */
    @GET("hhaccount/medicalRecord/idCard/{idCard}")
    Call<List<HHMedicalRecord>> getMedicalRecordByIdCard(@Header("Authorization") String token, @Path("idCard") String idCard, @Query("startDate") Long startDate, @Query("endDate") Long endDate, @Query("hhPrimaryId") String hhPrimaryId);

    /**
     * This looks up one record by its numeric id and returns a single record instead of a list.
     */
    @GET("hhaccount/medicalRecord/id/{id}")
    Call<HHMedicalRecord> getMedicalRecordById(@Header("Authorization") String token, @Path("id") Long id);



}
