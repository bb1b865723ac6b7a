/*
 * Plays a video bundled in the app's assets before the ECG device step, then opens the next
 * screen. On first use the video is copied from the assets to external storage on a background
 * thread, with a loading dialog showing. The thread reports back through `handler`: PLAY_VIDEO
 * starts playback and NEXT_STEP_EXCEPTION skips the video. When playback finishes or the skip text
 * is tapped, the next screen is the bind screen if no serial number is stored for the user's ID
 * card number, and the test screen if one is. Once the player reports the video size, the view is
 * resized to the source aspect ratio.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.MediaController;
import android.widget.TextView;

import com.easemob.util.DensityUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.view.DiyVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves as its own click, playback-completion and playback-error listener, so all three events
 * arrive at the methods below.
 */
@SuppressLint("HandlerLeak") public class ECGReadyActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	private DiyVideoView videoView;
	private CheckBox videoPlayCB;
	private TextView skipTV;
	private Uri mUri;
	private MediaController mMediaController;
	 // 播放视频的默认高度
    private int showVideoHeight;
    // 视频资源的真实高度
    private int mVideoHeight;
    // 视频资源的真实宽度
    private int mVideoWidth;
    // 视频资源的真实宽度与真实高度之比
    private float scale;
	
	/**
	 * Message codes handled by `handler`; only their distinctness matters.
	 */
	private final int SHOW_DIALOG = 103;
	private final int NEXT_STEP_EXCEPTION = 101;
	private final int PLAY_VIDEO = 102;
	
	private String idCardNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecgready);
		
		videoPlayCB = (CheckBox) findViewById(R.id.ecgread_checkbox);
		skipTV = (TextView) findViewById(R.id.ecgread_skip);
		
		videoView = (DiyVideoView) findViewById(R.id.ecgread_videoview);
		mMediaController = new MediaController(ECGReadyActivity.this);
		videoView.setMediaController(mMediaController);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
        // 布局完成后获取视频控件的测量高度
		videoView.post(new Runnable() {
			
			@Override
			public void run() {
				// Runs after layout, when the view has a real measured height; if this still
				// yields 0, the video-size callback falls back to 300dp.
				showVideoHeight = videoView.getMeasuredHeight();
		        int showVideoWidth = videoView.getMeasuredWidth();
		        Log.e("TAG", "videoView Post measureHeight:"+showVideoHeight + "   W="+showVideoWidth);
			}
		});
        
        // Because the copy is renamed into place only when finished, the file existing here means
        // a complete copy.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/wehealthvip/device2yy.mp4");
        if(!file.exists()) {
        	// Sent from the main thread before the copy thread starts, so SHOW_DIALOG is queued
        	// ahead of any PLAY_VIDEO or NEXT_STEP_EXCEPTION and the dialog is shown before it is
        	// dismissed.
        	handler.sendEmptyMessage(SHOW_DIALOG);
        	read2WriteSD();
        } else {
        	mUri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/wehealthvip/device2yy.mp4");
        	videoView.setVideoURI(mUri);
        	startVideoMeasureView();
        }
        
        idCardNo = PreferUtils.getIntance().getIdCardNo();
        videoPlayCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stored flag is the inverse of the box: checking it saves false for playing
				// the video for this ID card number.
				PreferUtils.getIntance().setPlayVideo(idCardNo, !isChecked);
			}
		});
        skipTV.setOnClickListener(this);
	}
	
	@SuppressLint("HandlerLeak") Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PLAY_VIDEO:
				// The copy thread can finish after the screen has started closing; returning here
				// leaves the dialog and video view alone.
				if(isFinishing()){
					return;
				}
				loaDialog.dismiss();
				mUri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/wehealthvip/device2yy.mp4");
	        	videoView.setVideoURI(mUri);
	        	startVideoMeasureView();
				break;
			case NEXT_STEP_EXCEPTION:
				if(isFinishing()){
					return;
				}
				loaDialog.dismiss();
				onNextStepButtonClick();
				break;
				
			case SHOW_DIALOG:
				loaDialog.show();
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * 开始获取视频资源的信息
	 */
	private void startVideoMeasureView() {
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width,
							int height) {
						mVideoWidth = mp.getVideoWidth();
						mVideoHeight = mp.getVideoHeight();
						scale = (float) mVideoWidth / (float) mVideoHeight;
						// Example: a 1280x720 video gives scale 1.777…; with a measured height of
						// 600 the view becomes 1066x600, since the width is truncated to an int.
						refreshPortraitScreen(showVideoHeight == 0 ? DensityUtil.dip2px(ECGReadyActivity.this, 300) : showVideoHeight);
					}
				});
			}
		});
		videoView.start();
	}
	
	/**
	 * 刷新竖屏时UI显示
	 */
    public void refreshPortraitScreen(int height) {
        // A height of 0 falls back to the measured view height.
        if(height == 0) {
        	height = showVideoHeight;
        }
        // Resizes only after both real dimensions are known. After this, mVideoWidth holds the
        // displayed width rather than the source width, while scale keeps the source ratio.
        if (mVideoHeight > 0 && mVideoWidth > 0) {
            mVideoWidth = (int) (height * scale);
            videoView.getHolder().setFixedSize(mVideoWidth, height);
            videoView.setMeasure(mVideoWidth, height);
            videoView.requestLayout();
        }
    }
	
	public void onBack(View view) {
		this.finish();
	}

	@Override
	public void onClick(View v) {
		if(v == skipTV){
			onNextStepButtonClick();
		}
	}

	/**
	 * 下一步
	 */
	private void onNextStepButtonClick() {
		//判断以前是否绑定过设备，如果绑定过，跳过扫描进入测试页面，没有绑定过进入扫描页面
		String serialNo = PreferUtils.getIntance().getSerialNo(idCardNo);
		// A null or empty serial number means no device has been bound, so the bind screen opens.
		if(TextUtils.isEmpty(serialNo)){
			startActivity(new Intent(this, ECGBindActivity.class));
			finish();
		}else{
			startActivity(new Intent(this, ECGTestActivity.class));
			finish();
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Reaching the end of the video leads to the same next screen as tapping skip.
		onNextStepButtonClick();
	}
	
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int status, int extra) { 
		finish();
		// Handled: the screen closes instead of showing the player's own error dialog.
		return true;
    }
	
	private void read2WriteSD() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/wehealthvip");
			    	if(!file.exists()) {
			    		// The mkdir result is not checked; if the folder is missing, opening the
			    		// output stream throws and takes the NEXT_STEP_EXCEPTION path.
			    		file.mkdir();
			    	}
			    	
					// The copy is written under a temporary name and renamed only when complete, so a
					// broken copy is never taken for the video and is made again next time.
					File part = new File(file, "device2yy.mp4.part");
					// try-with-resources closes both streams before the rename, so the renamed
					// file is fully written.
					try (InputStream is = getAssets().open("device2yy.mp4");
							FileOutputStream outputStream = new FileOutputStream(part)) {
						byte[] buffer = new byte[2048];
						int length = -1;
						while((length = is.read(buffer)) != -1) {
							// Only `length` bytes are written, because a read can fill just part
							// of the 2048-byte buffer.
							outputStream.write(buffer, 0, length);
						}
					}
					if(!part.renameTo(new File(file, "device2yy.mp4"))) {
						throw new IOException("cannot rename " + part);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Any copy or rename failure skips the video and goes straight to the next
					// screen.
					handler.sendEmptyMessage(NEXT_STEP_EXCEPTION);
					return;
				}
				handler.sendEmptyMessage(PLAY_VIDEO);
			}
		}).start();
	}
}
