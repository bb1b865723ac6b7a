/*
 * Declares a Retrofit 1 REST interface for a backend that covers buying and renewing video service
 * packages through WeChat Pay, Alipay and UnionPay, managing HH accounts, activation codes and
 * members, checking account expiry, reading medical records, and querying, gifting and accepting
 * HH cards. Each method is synchronous, so it blocks the calling thread and reports HTTP or
 * network failures by throwing RetrofitError, which ParseRetrofitError.parse can turn into a
 * ResultPassHelper. Every method except sendECGData2HH carries the caller's token in an
 * Authorization header. Paths are relative to the endpoint of the RestAdapter that builds the
 * proxy.
 */
package com.selbetor.model.interfaces.inter_third;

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

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface SelbetorHHAccount {

    /**
     * Purchase variant of the WeChat Pay prepay call: it goes to videoServicePurchase, while the
     * three-argument overload below goes to DTPVideoServiceRenew. Retrofit 1 leaves out any query
     * parameter passed as null, so servicePackageId, referralPhone, deductRate or activeCard can
     * be omitted by passing null. The amount is sent under the query key ammount, whereas the
     * Alipay calls send amount; changing either key changes the request the server receives.
     */
    @GET("/videoServicePurchase/wepay/registeredUser/{idCardNo}")
    ResultPassHelper getWepayPrepayId(@Header("Authorization") String authorization, @Path("idCardNo")String idCardNo, @Query("ammount")Integer amount,@Query("servicePackageId")Long servicePackageId,
                                      @Query("referralPhone")String referralPhone,@Query("deductRate")Float deductRate,@Query("activeCard")Boolean activeCard);

    /**
     * get prepay id
     * @param authorization
     * @param idCardNo
     * @param amount
     * @return
     */
    @GET("/DTPVideoServiceRenew/wepay/registeredUser/{idCardNo}")
    ResultPassHelper getWepayPrepayId(@Header("Authorization")String authorization, @Path("idCardNo")String idCardNo,@Query("ammount")Integer amount);

    /**
     * get trade no
     * @param authorization
     * @param idCardNo
     * @param amount
     * @return
     */
    @GET("/DTPVideoServiceRenew/alipay/registeredUser/{idCardNo}")
    ResultPassHelper getAlipayOrder(@Header("Authorization")String authorization,@Path("idCardNo")String idCardNo,@Query("amount")Integer amount);

    /**
     * Same split as the WeChat Pay pair: this seven-argument overload goes to videoServicePurchase
     * and the three-argument one above goes to DTPVideoServiceRenew, and both send the amount
     * under the key amount.
     */
    @GET("/videoServicePurchase/alipay/registeredUser/{idCardNo}")
    ResultPassHelper getAlipayOrder(@Header("Authorization")String authorization,@Path("idCardNo")String idCardNo,@Query("amount")Integer amount,@Query("servicePackageId")Long servicePackageId,
                                    @Query("referralPhone")String referralPhone,@Query("deductRate")Float deductRate,@Query("activeCard")Boolean activeCard);


    /**
     * UnionPay renewal call; like both WeChat Pay calls, it sends the amount under the key
     * ammount.
     */
    @GET("/DTPVideoServiceRenew/unionpay/videoService/registeredUser/{idCardNo}")
    ResultPassHelper getUnionTransactionNo(@Header("Authorization")String authorization,@Path("idCardNo")String idCardNo,@Query("ammount")Integer amount);

    @GET("/videoServicePurchase/unionpay/videoService/registeredUser/{idCardNo}")
    ResultPassHelper getUnionTransactionNo(@Header("Authorization")String authorization,@Path("idCardNo")String idCardNo,@Query("ammount")Integer amount,@Query("servicePackageId")Long servicePackageId,
                                           @Query("referralPhone")String referralPhone,@Query("deductRate")Float deductRate,@Query("activeCard")Boolean activeCard);

    /**
     * accountWithVideo
     */
    @GET("/hhaccount/{idCardNo}")
    HHAccount getHHAccount(@Header("Authorization")String authorization,@Path("idCardNo")String idCardNo);

    /**
     * Create and update share the /hhaccount path and the same HHAccount body and differ only in
     * POST versus PUT, so the HTTP verb alone selects the server action.
     */
    @POST("/hhaccount")
    ResultPassHelper createHHAccount(@Header("Authorization")String authorization,@Body HHAccount hhAccount);

    @PUT("/hhaccount")
    ResultPassHelper updateHHAccount(@Header("Authorization")String authorization,@Body HHAccount hhAccount);

    @POST("/hhActivationCode")
    ResultPassHelper createHHActivationCode(@Header("Authorization")String authorization,@Body HHActivationCode hhActivationCode);

    @PUT("/hhaccount/hhActivationCode")
    ResultPassHelper updateHHActivationCode(@Header("Authorization")String authorization,@Body HHActivationCode hhActivationCode);

    /**
     * An activation code is deleted by its numeric id but fetched by the usedBy path segment, so
     * the two calls need different keys for the same code.
     */
    @DELETE("/hhaccount/hhActivationCode/{hhActCodeId}")
    ResultPassHelper deleteHHActivationCode(@Header("Authorization")String authorization,@Path("hhActCodeId")Long hhActCodeId);

    @GET("/hhaccount/hhActivationCode/{usedBy}")
    HHActivationCode getHHActivationCode(@Header("Authorization")String authorization, @Path("usedBy")String usedBy);

    /**
     * Puts a package on a user's HH account by package id; activeHHAccountWithCode does the same
     * from an activation code. Both send their arguments as query parameters with no body.
     */
    @POST("/hhaccount/addPackageOnHH")
    ResultPassHelper activeHHAccount(@Header("Authorization") String authorization, @Query("registeredUserId")String registeredUserId,
                                     @Query("hhPackageId") Integer hhPackageId);

    @POST("/hhaccount/addPackageOnHHWithCode")
    ResultPassHelper activeHHAccountWithCode(@Header("Authorization") String authorization, @Query("registeredUserId")String registeredUserId,
                                     @Query("activationCode") String activationCode);

    /**
     * Adding and deleting a member both return an HHAccount rather than a ResultPassHelper, and
     * both identify the member by memberID plus idCard.
     */
    @POST("/hhaccount/addMember")
    HHAccount addHHMember(@Header("Authorization") String authorization,
                          @Query("memberID") String memberID,
                          @Query("idCard") String idCard);

    @POST("/hhaccount/deleteMember")
    HHAccount deleteHHMember(@Header("Authorization") String authorization,
                             @Query("memberID") String memberID,
                             @Query("idCard") String idCard);

    /**
     * DTP
     */

    //申请HH卡
    @POST("/hhaccount/applyHHCardWithID/{id}")
    ResultPassHelper applyHHCardWithID(@Header("Authorization")String authorization, @Path("id")Long id);

    /**
     * Three expiry checks follow: DTP by ID card number, yuanyuan by ID card number, and yuanyuan
     * by cell phone. Each returns a ResultPassHelper.
     */
    @GET("/hhaccount/expirationCheck/dtp/{idCardNo}")
    ResultPassHelper checkDTPAccountExpiration(@Header("Authorization")String authorization,@Path("idCardNo")String idCardNo);

    @GET("/hhaccount/expirationCheck/yuanyuan/{idCardNo}")
    ResultPassHelper checkYuanyuanAccountExpiration(@Header("Authorization")String authorization,@Path("idCardNo")String idCardNo);

    @GET("/hhaccount/expirationCheck/yuanyuan/phone/{cellPhone}")
    ResultPassHelper checkYuanyuanAccountExpirationByPhone(@Header("Authorization")String authorization,@Path("cellPhone")String cellPhone);

    @GET("/videoServicePackage/yyRefererBonusUsed/{idCardNo}")
    ResultPassHelper checkIfRefererBonusUsed(@Header("Authorization")String authorization,@Path("idCardNo")String idCardNo);

    @GET("/hhaccount/medicalRecord/id/{id}")
    HHMedicalRecord getMedicalRecordById(@Header("Authorization")String authorization, @Path("id")Long id);

    /**
     * startDate, endDate and hhPrimaryId are each optional; passing null drops that filter from
     * the query.
     */
    @GET("/hhaccount/medicalRecord/idCard/{idCard}")
    List<HHMedicalRecord> getMedicalRecordByIdCard(@Header("Authorization")String authorization, @Path("idCard")String idCard,
                                                   @Query("startDate") Long startDate,
                                                   @Query("endDate") Long endDate,
                                                   @Query("hhPrimaryId") String hhPrimaryId);

    @GET("/videoServicePackage/hhCard/{regUserIdCardNo}")
    List<HHCard> getHHCard(@Header("Authorization")String authorization,@Path("regUserIdCardNo")String regUserIdCardNo);

    @GET("/videoServicePackage/pac/available")
    List<VideoServicePackage> queryAvailableServicePackage(@Header("Authorization")String authorization);

    /**
     * paySource and status are enums sent as query parameters in their string form, and message
     * travels with them as free text.
     */
    @POST("/videoServicePurchase/completeOrder/{orderId}")
    ResultPassHelper completeOrder(@Header("Authorization")String authorization,@Path("orderId")String orderId,@Query("paySource")UserChargePath paySource,
                                   @Query("status")CommonStatus status,@Query("message")String message);

    /**
     * Paged card query: every filter can be null and is then dropped from the URL, while page and
     * pageCount pick the slice.
     */
    @GET("/videoServicePackage/hhCard/query")
    List<HHCard> queryHHCard(@Header("Authorization")String authorization,
                             @Query("packageId")String packageId,
                             @Query("ownerId")String ownerId,
                             @Query("source")HHCardSource source,
                             @Query("status")HHCardStatus status,
                             @Query("page")Integer page,
                             @Query("pageCount")Integer pageCount);

    @GET("/videoServicePackage/hhCard/giftCard/query")
    List<HHGiftCardTransaction> queryHHGiftCardTransaction(@Header("Authorization")String authorization,
                             @Query("fromUser")String fromUser,
                             @Query("recvCellPhone")String recvCellPhone,
                             @Query("status") HHGiftCardTransacStatus status,
                             @Query("page")Integer page,
                             @Query("pageCount")Integer pageCount);

    @POST("/videoServicePackage/hhCard/giveAsGift")
    ResultPassHelper giveHHCardAsGift(@Header("Authorization")String authorization,
                                                  @Query("cardId")Long cardId,
                                                  @Query("recvCellPhone")String recvCellPhone);

    /**
     * Retrofit 1 repeats the cardId key once per list element, so cards [3, 5] become
     * cardId=3&cardId=5.
     */
    @POST("/videoServicePackage/hhCard/giveCardsAsGift")
    ResultPassHelper giveHHCardsAsGift(@Header("Authorization")String authorization,
                                                   @Query("cardId")List<Long> cardId,
                                                   @Query("recvCellPhone")String recvCellPhone);

    /**
     * Rejecting and accepting a gift take the same transaction id and receiver id and differ only
     * in path.
     */
    @PUT("/videoServicePackage/hhCard/rejectGift")
    ResultPassHelper rejectGiftHHCard(@Header("Authorization")String authorization,
                                       @Query("giftTransacId")Long giftTransacId,
                                       @Query("recvId")String recvId);

    @PUT("/videoServicePackage/hhCard/acceptGift")
    ResultPassHelper acceptGiftHHCard(@Header("Authorization")String authorization,
                                                  @Query("giftTransacId")Long giftTransacId,
                                                  @Query("recvId")String recvId);


    /**
     * The path ends in a slash, and the hhCardIds list expands to one hhCardIds parameter per id,
     * as in giveHHCardsAsGift.
     */
    @GET("/videoServicePackage/hhCard/latestGiftCardTransaction/")
    List<HHGiftCardTransaction> getLatestHHGiftCardTransaction(@Header("Authorization")String authorization,
                                              @Query("hhCardIds")List<Long> hhCardId
                                              );
    /**
     * logs is sent as a single query value, so its whole length goes into the request URL.
     */
    @POST("/hhaccount/uploadUrlToHH/log")
    ResultPassHelper logUploadUrlToHH(@Header("Authorization") String authorization,
                                          @Query("logs") String logs);


    /**
     * This call uses Nonce, CurTime and CheckSum headers instead of Authorization and posts to the
     * endpoint root, so the host that receives it is set only by the RestAdapter endpoint. That
     * adapter's converter serializes the HHData body.
     */
    @POST("/")
    HHResult sendECGData2HH(@Header("Nonce")String nonce, @Header("CurTime") String curTime, @Header("CheckSum") String checkSum,
                            @Query("userToken") String userToken, @Query("sdkProductId") String sdkProductId, @Body HHData hhData);

}
