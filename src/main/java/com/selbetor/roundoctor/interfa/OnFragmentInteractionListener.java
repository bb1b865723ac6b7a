package com.selbetor.roundoctor.interfa;

import android.net.Uri;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentInteractionListener {
    /**
     * fragment 交互接口
     *
     * @param uri fragment打开的地址
     */
    void onFragmentInteraction(Uri uri);
}
