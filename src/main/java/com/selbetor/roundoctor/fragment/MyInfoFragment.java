/*
 * Shows the registered user's phone number, name and cached profile photo on a "my info" screen,
 * and opens other activities when its rows are tapped. onCreateView inflates the layout.
 * onActivityCreated then looks up the views and attaches this fragment as the click listener, and
 * those views must exist before onStart or onClick use them. Each time the fragment starts, it
 * fills in the text and posts a delayed Handler message. That message loads the photo from a disk
 * cache keyed by the stored ID card number.
 */
package com.selbetor.roundoctor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.RegisteredUserPhoto;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.activity.DeviceActivity;
import com.selbetor.roundoctor.activity.FamliyInfoDetailActivity;
import com.selbetor.roundoctor.activity.HTMLActivity;
import com.selbetor.roundoctor.activity.MyViDocPackActivity;
import com.selbetor.roundoctor.activity.SetActivity;
import com.selbetor.roundoctor.activity.VideoDoctorActivity;
import com.selbetor.roundoctor.utils.CacheManager;
import com.selbetor.roundoctor.utils.ImageUtil;
import com.selbetor.roundoctor.utils.PreferUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyInfoFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private ImageView photo;
    private TextView phone,name;
    private ImageView levelImg;
    private RelativeLayout  infoDetail,videoDoctor,myDevice,help,set,packLyt;
    /**
     * Message code that onStart sends and the handler checks before loading the photo.
     */
    private final int REFLUSH_VIEW=100;

    public MyInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyInfoFragment.
     */
    public static MyInfoFragment newInstance(String param1, String param2) {
        // Arguments travel in a Bundle so the framework can recreate the fragment through the
        // empty constructor and still restore them.
        MyInfoFragment fragment = new MyInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null when the fragment was built with the constructor instead of
        // newInstance, and then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_myinfo, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        // These lookups fill the fields that onStart, the handler and onClick all rely on.
        phone=(TextView) super.getView().findViewById(R.id.fragmyinfo_phone);
        levelImg=(ImageView) super.getView().findViewById(R.id.fragmyinfo_levelimg);
        name=(TextView) super.getView().findViewById(R.id.fragmyinfo_name);
        photo = (ImageView) super.getView().findViewById(R.id.fragmyinfo_photo);
        infoDetail=(RelativeLayout) super.getView().findViewById(R.id.fragmyinfo_detail);
        myDevice=(RelativeLayout) super.getView().findViewById(R.id.fragmyinfo_mydevice);
        videoDoctor=(RelativeLayout) super.getView().findViewById(R.id.fragmyinfo_videodoctor);
        set=(RelativeLayout) super.getView().findViewById(R.id.fragmyinfo_set);
        help=(RelativeLayout) super.getView().findViewById(R.id.fragmyinfo_help);
        packLyt=(RelativeLayout) super.getView().findViewById(R.id.fragmyinfo_vidocpack);

        infoDetail.setOnClickListener(this);
        help.setOnClickListener(this);
        myDevice.setOnClickListener(this);
        videoDoctor.setOnClickListener(this);
        set.setOnClickListener(this);
        packLyt.setOnClickListener(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        RegisteredUser user=RounDoctorApplication.getInstance().getRegisterUser();
        // Without a registered user, the text views keep their layout defaults and no photo
        // message is sent.
        if(user!=null){
            // Concatenating with an empty string turns the phone value into a String, so the
            // CharSequence overload of setText is used.
            phone.setText(""+user.getCellPhone());
            name.setText(user.getName());
            // The 500 ms delay means the photo is usually set after layout. The handler sizes the
            // circle from photo's measured width, which is zero before measurement.
            handler.sendEmptyMessageDelayed(REFLUSH_VIEW,500);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REFLUSH_VIEW) {

                // The cache key is "reg_regi" followed by the ID card number from preferences. The
                // result is cast to RegisteredUserPhoto and is null when nothing was cached.
                RegisteredUserPhoto regUserPhoto = (RegisteredUserPhoto) CacheManager.readObject(
                        getActivity(), "reg_regi" + PreferUtils.getIntance().getIdCardNo());
                if (regUserPhoto!=null){
                    // The whole stored byte array, from offset 0 to its length, is decoded as one
                    // image.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(regUserPhoto.getPhoto(),0,regUserPhoto.getPhoto().length);
                    // The bitmap is cropped to a circle as wide as the measured ImageView before
                    // it is shown.
                    photo.setImageBitmap(ImageUtil.createCircleImage(bitmap,photo.getMeasuredWidth(),true));
                }
            }

        }
    };

    @Override
    public void onClick(View view) {
        // Each row is a distinct field, so at most one of these independent checks matches a given
        // click.
        if (view==infoDetail){
            startActivity(new Intent(getActivity(), FamliyInfoDetailActivity.class));
        }
        if (view==set){
            startActivity(new Intent(getActivity(), SetActivity.class));
        }
        if (view==help){
            Intent i = new Intent(getActivity(), HTMLActivity.class);
            // The help page reuses the generic HTML activity and passes "help" under the "title"
            // extra.
            i.putExtra("title", "help");
            startActivity(i);
        }
        if (view==myDevice){
            startActivity(new Intent(getActivity(), DeviceActivity.class));
        }
        if (view==videoDoctor){
            startActivity(new Intent(getActivity(), VideoDoctorActivity.class));
        }
        if (view==packLyt){
            Intent intent=new Intent(getActivity(), MyViDocPackActivity.class);
            // The pack screen is opened with a "type" extra of 0.
            intent.putExtra("type",0);
            startActivity(intent);}
    }
}
