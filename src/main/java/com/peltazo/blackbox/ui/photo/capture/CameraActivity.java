/*
 * Runs a portrait camera screen on the legacy android.hardware.Camera API that takes single
 * photos, bursts and videos from a button, taps, pinches and recognized voice phrases. The
 * SurfaceView is built on demand, and its surfaceChanged callback re-enters openPreview, which
 * then opens and configures the camera after a short delay; releaseCamera tears down the camera
 * and then the surface. Shared flags (capturing, focusAnimating, viewDialog) gate starting a
 * single shot, a burst or a recording. onPictureTaken either hands one rotated photo to a confirm
 * panel or writes burst frames to numbered temp files, reopening the camera between frames. A
 * static handler polls the lock screen every 20 ms, and onPause/onResume stop and restart the
 * camera, motion recognizer and location observer once storage permissions have been granted.
 */
package com.peltazo.blackbox.ui.photo.capture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualavik.appframework.animation.DisplayUtils;
import com.qualavik.appframework.animation.FileUtils;
import com.qualavik.appframework.animation.ImageUtils;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.CommandDispatcher;
import com.qualavik.appframework.command.DelayedCommand;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.call.LocationNotifier;
import com.peltazo.blackbox.ui.browser.SpeechCommandActivity;
import com.peltazo.blackbox.ui.timeline.task.NewPhotoScanner;
import com.peltazo.motion.MotionRecognizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;

public class CameraActivity extends SpeechCommandActivity
	implements Camera.AutoFocusCallback, Camera.OnZoomChangeListener, Camera.PictureCallback, 
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
		SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MotionRecognizer.Listener, LocationNotifier.LocationObserver, PopupDialog.DialogListener
{
	/**
	 * Per-camera facts read once by readCameraCapabilities and kept in cameraConfigs by camera
	 * index; pictureSizes is trimmed and sorted smallest-first by area, the order pickPictureSize
	 * depends on.
	 */
	public static class CameraCapabilities
	{
		/**
		 * Left in the order the camera reports; pickPreviewSize scans every entry, so the order
		 * does not matter.
		 */
		public List<Size> previewSizes;
		public List<Size> pictureSizes;
		public boolean supportFlash;
		public boolean supportAutoFocus;
		/**
		 * Photo and video continuous focus are kept apart because setFocusMode picks the
		 * continuous mode that matches captureMode.
		 */
		public boolean supportPhotoContinuousFocus;
		public boolean supportVideoContinuousFocus;
		/**
		 * Only the multi-camera path sets this from CameraInfo; it selects the 270 degree rotation
		 * and the mirror flip in onPictureTaken.
		 */
		public boolean isFrontCamera;
		public boolean zoomSupported;
		/**
		 * Highest zoom index the camera accepts; onScale clamps currentZoom to this plus one,
		 * since currentZoom holds the index plus one.
		 */
		public int maxZoomValue;
	}
	
	enum CaptureMode
	{
		OneShot,
		BurstShot,
		Video
	}
	
	/**
	 * The only message what value the static handler acts on; any other value falls through to the
	 * default handling.
	 */
	private static final int MESSAGE_CHECK_KEYGUARD_STATE = 1;
	
	enum FlashMode
	{
		Off,
		On
	}
	
	enum FocusMode
	{
		Fixed,
		AutoFocus,
		Continuous
	}
	
	enum ImageQuality
	{
		Low,
		Medium,
		High,
		VeryHigh
	}
	
	/* 
	 * === 사용자가 실제 설정할 수 있는 기능들 === 
	 */
	// 촬영 모드 : 1장, 여러장, 동영상
	CaptureMode captureMode = CaptureMode.OneShot;
	
	// Flash 끄기/켜기
	FlashMode flashMode = FlashMode.Off;
		
	// 포커싱 옵션 : 고정(hyperFocal), AutoFocus, Continuous Focusing
	FocusMode focusMode = FocusMode.Continuous;
	
	// 사진 촬영 퀄리티 - 낮음/보통/높음/매우 높음
	ImageQuality imageQuality = ImageQuality.VeryHigh;
	
	/**
	 * Camera 관련 
	 */
	// multi-camera api 지원 여부
	boolean multiCameraApi;
	
	// 카메라 설정정보들
	CameraCapabilities[] cameraConfigs;
	
	// 실제 사용할 카메라 인덱스 
	int cameraIndex = 0;
	
	// Camera 객체
	Camera camera;
	
	// 3072 * 1024 픽셀을 넘는 사진 크기는 제외한다.
	void removeLargePictureSizes(List<Size> pictureSizes)
	{
		// Walks from the end so that removing an entry does not shift the entries not yet visited.
		for (int i = pictureSizes.size() - 1; i >= 0; --i)
		{
			Size size = pictureSizes.get(i);
			// Compares area, not sides: 4000 x 3000 = 12,000,000 is dropped, while 2048 x 1536 =
			// 3,145,728 equals the limit and is kept.
			if (size.width * size.height > 3072 * 1024)
				pictureSizes.remove(i);
		}
	}
	
	
	/**
	 * Shared by every instance; each keyguard message carries its activity in msg.obj, so the
	 * check runs on the activity that posted it. onDestroy removes pending messages to end the
	 * polling loop.
	 */
	static Handler messageHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case MESSAGE_CHECK_KEYGUARD_STATE:
				((CameraActivity)msg.obj).checkKeyguard();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	/** displays camera preview 
	 *  this surface is destroyed when activity pause/resume
	 */
	SurfaceView surfaceView;

	/**
	 * surface holder
	 * set by surfaceChanged() callback
	 *  reset to null by releasePreview()
	 */
	SurfaceHolder surfaceHolder;

	/**
	 * 화면 터치/zoom제스쳐를 처리 한다.
	 */
	GestureDetector gestureDetector;
	/**
	 * Both detectors exist only while a SurfaceView does; releasePreview nulls them and onTouch
	 * then ignores input.
	 */
	ScaleGestureDetector scaleDetector;
	
	/**
	 * Parent view for the photo confirm panel and the motion recognizer.
	 */
	RelativeLayout containerView;
	
	/**
	 * 촬영 경과 시간 표시 
	 */
	TextView recordingTimeLabel;
	
	public CameraActivity() 
	{
		super();
	}
	
	PopupDialog viewDialog;
	/**
	 * Set only by initialize, so onPause and onResume do nothing while storage permission is still
	 * being requested.
	 */
	boolean started = false;

	boolean toolbarVisible = true;
	
	/**
	 * Runs once storage permissions are granted, either from onCreate or from
	 * onRequestPermissionsResult.
	 */
	void initialize()
	{
		started = true;
		// Keeps the display on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Must come before updateCameraControls, which reads cameraConfigs to decide whether the
		// camera switch button is enabled.
		loadCameraInfo();
		
		findViews();
		updateCameraControls();
		
		// The toolbar starts hidden, with no slide animation.
		setToolbarVisible(false, false);
		// First check of the self-repeating lock screen poll; keyguardLocked starts false, so this
		// call acts only when the screen is already locked.
		checkKeyguard();
	}
	
	void suspend()
	{
		// Starts a scan for newly written photos each time the screen is left.
		new NewPhotoScanner(this, 5000).execute();
		// The camera is freed at once; the SurfaceView is removed only after 500 ms.
		releaseCamera(500);
		
		if (BlackBoxUtils.motionRecognizer != null)
		{
			BlackBoxUtils.motionRecognizer.stop();
			// The recognizer is a static shared in BlackBoxUtils, so it is cleared here to stop it
			// being reused after the pause.
			BlackBoxUtils.motionRecognizer = null;
		}
		
		unregisterSensorObserver();
	}
	
	boolean observerRegistered;
	
	void registerSensorObserver()
	{
		// The flag takes registerObserver's return value, so a failed registration is tried again
		// on the next start, and unregisterSensorObserver only unregisters after a successful one.
		if (!observerRegistered)
			observerRegistered = LocationNotifier.getInstance().registerObserver(this);
	}
	
	void unregisterSensorObserver()
	{
		if (observerRegistered)
		{
			LocationNotifier.getInstance().unregisterObserver(this);
			observerRegistered = false;
		}
	}
	
	void startMotionRecognizer()
	{
		// Builds or restarts the preview before the recognizer is attached to containerView.
		openPreview();
		
		// A recognizer still running, from a start that came just before, is stopped first.
		if (BlackBoxUtils.motionRecognizer != null)
			BlackBoxUtils.motionRecognizer.stop();
		BlackBoxUtils.motionRecognizer = new MotionRecognizer();
		BlackBoxUtils.motionRecognizer.setMotionRecognizerListener(this);
		BlackBoxUtils.motionRecognizer.start(this, containerView);
		
		registerSensorObserver();
	}
	
	void loadCameraInfo()
	{
		// Camera.getNumberOfCameras is missing on the oldest platform levels; the catch turns that
		// into the single-camera path with multiCameraApi false.
		int cameraCount = 1;
		try
		{
			cameraCount = Camera.getNumberOfCameras();
			multiCameraApi = true;
		}
		catch (Throwable t)
		{
			cameraCount = 1;
			multiCameraApi = false;
		}
		
		Camera tempCamera;
		if (multiCameraApi)
		{
			cameraConfigs = new CameraCapabilities[cameraCount];
			
			CameraInfo cameraInfo = new CameraInfo();
			for (int i = 0; i < cameraCount; ++i)
			{
				try
				{
					// Each camera is opened only long enough to read its parameters and is
					// released before the next index is opened.
					tempCamera = Camera.open(i);
				}
				catch (RuntimeException e)
				{
					// Held by another app: no configs, as when no camera opens.
					cameraConfigs = null;
					return;
				}
				cameraConfigs[i] = readCameraCapabilities(tempCamera.getParameters());
				tempCamera.release();
				
				// Facing comes from CameraInfo, which does not need the camera to be open.
				Camera.getCameraInfo(i, cameraInfo);
				cameraConfigs[i].isFrontCamera = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			}
		}
		else
		{
			// Camera.open() returns null on a device with no back-facing camera, in which case
			// cameraConfigs stays null and updateCameraControls disables the switch button.
			tempCamera = Camera.open();
			if (tempCamera != null)
			{
				CameraCapabilities capabilities = readCameraCapabilities(tempCamera.getParameters());
				tempCamera.release();
				
				cameraConfigs = new CameraCapabilities[1];
				cameraConfigs[0] = capabilities;
			}
		}
	}

	final int PERMISSIONS_REQUEST_CODE = 2000;
	
    boolean checkStoragePermissions()
    {
        boolean granted = true;
        // Runtime permissions exist only from API 23; on older levels the manifest grant is enough
        // and this returns true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
            ArrayList<String> neededPermissions = new ArrayList<String>();
            for (String permission : permissions)
            {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    neededPermissions.add(permission);
            }
            if (neededPermissions.size() != 0)
            {
            	granted = false;
            	// Only the permissions not yet held are requested; the answer arrives in
            	// onRequestPermissionsResult under PERMISSIONS_REQUEST_CODE.
            	requestPermissions(neededPermissions.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
            }
        }
        
        // False means initialize must wait for the permission result.
        return granted;
    }


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == PERMISSIONS_REQUEST_CODE)
		{
            // A null result array is ignored, leaving the activity uninitialized.
            if (grantResults != null)
            {
            	// A dismissed request delivers no results, which counts as a denial.
            	if (grantResults.length == 0)
            	{
            		finish();
            		return;
            	}
            	for (int result : grantResults)
            	{
            		if (result != PackageManager.PERMISSION_GRANTED)
            		{
            			// permission failed - activity will finish.
            			finish();
            			return;
            		}
            	}
            	
            	// grant all permissions - then initialize.
            	initialize();
            	// onResume already ran while started was false, so the recognizer and preview are
            	// started here instead.
            	startMotionRecognizer();
            }
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	void findViews()
	{
		containerView = findViewById(R.id.container_view);
		
		findViewById(R.id.logo_button).setOnClickListener(this);
		findViewById(R.id.camera_position_button).setOnClickListener(this);

		recordingTimeLabel = (TextView)findViewById(R.id.recording_time_label);
		// Stays hidden until the video recording timer shows it.
		recordingTimeLabel.setVisibility(View.INVISIBLE);
	}
	
	void updateCameraControls()
	{
		// update front/back camera icon
		if (cameraConfigs == null || cameraConfigs.length == 0)
		{
			// there is no camera (camera HW missing)
			findViewById(R.id.camera_position_button).setEnabled(false);
		}
		else
		{
			// At least one camera was probed, so switching is allowed; switchCamera still does
			// nothing when only one exists.
			findViewById(R.id.camera_position_button).setEnabled(true);
			onCameraReady();
			
			updateFlashControls();
			
			applyCameraSettings();
			onPreviewReady();
		}
	}
	
	boolean keyguardLocked = false;
	
	void checkKeyguard()
	{
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE); 
		// Read on every poll; only a change of state triggers work.
		boolean lockState = keyguardManager.inKeyguardRestrictedInputMode();
		if (lockState != keyguardLocked)
		{
			keyguardLocked = lockState;
			// Locking frees the camera and surface at once; unlocking reopens the preview unless a
			// dialog is showing, in which case onCloseViewDialog reopens it later.
			if (keyguardLocked)
				releaseCamera(0);
			else if (!hasDialog())
				openPreview();
		}
		
		// Re-posts itself 20 ms later, so the check repeats for as long as the activity lives.
		Message msg = messageHandler.obtainMessage(MESSAGE_CHECK_KEYGUARD_STATE, this);
		messageHandler.sendMessageDelayed(msg, 20);
	}


	void releasePreview()
	{
		if (surfaceHolder != null)
		{
			// Detaching the callback first stops surfaceChanged from reopening the preview on a
			// surface that is being removed.
			surfaceHolder.removeCallback(this);
			surfaceHolder = null;
		}

		if (surfaceView != null)
		{
			((ViewGroup)findViewById(R.id.camera_panel)).removeView(surfaceView);
			surfaceView = null;
		}
		
		gestureDetector = null;
		scaleDetector = null;
	}
	
	/**
	 * Set after autoFocus starts, cleared by onAutoFocus and by releaseCamera; releaseCamera calls
	 * cancelAutoFocus only while it is true.
	 */
	boolean autoFocusPending = true;
	/**
	 * True while a single shot, a burst or a recording is in progress; it blocks new shots and the
	 * focus animation.
	 */
	boolean capturing = false;
	
	/**
	 * open camera preview surface
	 */
	void openPreview() 
	{
		// First call builds the surface; its surfaceChanged callback stores the holder and calls
		// openPreview again, which then takes the else branch and starts the camera.
		if (surfaceView == null)
		{
			surfaceView = new SurfaceView(this);
			surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			surfaceView.setOnTouchListener(this);
		
			ViewGroup cameraPanel = (ViewGroup)findViewById(R.id.camera_panel);
			// Index 0 places the preview below any views already in the panel.
			cameraPanel.addView(surfaceView, 0);
		
			SurfaceHolder holder = surfaceView.getHolder();
			// Push buffers are required for camera preview on the oldest platform levels and are
			// ignored on newer ones.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(this);
			
			// The gesture detector is built on the static handler's looper, the main thread.
			gestureDetector = new GestureDetector(this, this, messageHandler);
			gestureDetector.setOnDoubleTapListener(this);
			scaleDetector = new ScaleGestureDetector(this, this);
		} 
		else
		{
			// The camera is opened 250 ms later instead of inside the surface callback.
			DelayedCommand command = new DelayedCommand(250);
			command.setOnCommandResult(new Command.CommandListener() 
			{
				
				@Override
				public void onCommandCompleted(Command sender) 
				{
					startCameraPreview();
				}
			});
			command.execute();
		}
	}
	
	boolean focusAnimating;
	/**
	 * Tap position in view coordinates; null means the focus animation targets the screen centre.
	 */
	Point focusPoint;
	View focusView;
	
	void startCameraPreview()
	{
		// Nothing to show on without a surface holder or without probed cameras.
		if (surfaceHolder == null || cameraConfigs == null)
			return;

		if (camera != null)
		{
			// A camera still open only needs its preview restarted; sizes and parameters are
			// already set.
			camera.startPreview();
		} else 
		{
			// config up camera
			CameraCapabilities info = cameraConfigs[cameraIndex];

			Size pictureSize = pickPictureSize(info.pictureSizes);

			// Height is passed before width; pickPreviewSize matches each camera size's
			// width:height against height:width of the portrait display.
			Size previewSize = pickPreviewSize(info.previewSizes, DisplayUtils.getDisplayHeight(true), DisplayUtils.getDisplayWidth(true));

			try 
			{
				// Without the multi-camera API, the default camera is opened the same way
				// loadCameraInfo probed it; otherwise the camera by index, which a front-only
				// device needs.
				if (!multiCameraApi)
					camera = Camera.open();
				else
					camera = Camera.open(cameraIndex);
			} 
			catch (Throwable t) 
			{
				t.printStackTrace();
				releaseCamera(1000);
				return;
			}
			// Rotates the preview 90 degrees for the portrait layout.
			camera.setDisplayOrientation(90);

			// apply camera option
			applyCameraParameters(
					pictureSize.width, pictureSize.height, previewSize.width,
					previewSize.height, info);

			// Focus is applied after the sizes and flash so that its own setParameters call is
			// made on an already configured camera.
			setFocusMode(focusMode);

			// and start preview
			try 
			{
				camera.setZoomChangeListener(this);
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} 
			catch (Throwable t) 
			{
				t.printStackTrace();
				releaseCamera(1000);
			}
			
			// Called after the camera object is ready so the controls reflect the camera that is
			// now open.
			updateCameraControls();
			
			// During a burst, onPictureTaken releases and reopens the camera between frames;
			// capturing is still true then, so the next frame is taken here.
			if (capturing)
				camera.takePicture(null, null, this);
		}
	}
	
	boolean zooming;
	/**
	 * Pinch zoom as a float of at least 1.0; its integer part minus one is the zoom index sent to
	 * the camera.
	 */
	float currentZoom = 1.0f;

	Size pickPreviewSize(List<Size> previewSizes,
			int displayHeight, int displayWidth) 
	{
		if (previewSizes == null)
			return null;
		
		// For a 1080 x 1920 portrait display this is 1.778; 1920 x 1080 and 1280 x 720 both match
		// it, 640 x 480 at 1.333 does not.
		double scalingRatio = (double)displayHeight / displayWidth;
		double ratioDelta = 0;
		double diff = Double.MAX_VALUE;
		Size result = null;
		
		for (Size size : previewSizes)
		{
			ratioDelta = Math.abs((double)size.width / size.height - scalingRatio);
			// Sizes whose shape differs from the display's by more than 0.1 are skipped in this
			// first pass.
			if (ratioDelta > 0.1)
				continue;
			
			// Among matching shapes the size whose height is nearest the display width wins: 1920
			// x 1080 scores 0 against 1080, 1280 x 720 scores 360.
			if (Math.abs(size.height - displayWidth) < diff)
			{
				diff = Math.abs(size.height - displayWidth);
				result = size;
			}
		}
		
		// If no size is close enough in shape, the second pass picks the nearest height regardless
		// of shape.
		if (result == null)
		{
			diff= Double.MAX_VALUE;
			for (Size size : previewSizes)
			{			
				if (Math.abs(size.height - displayWidth) < diff)
				{
					diff = Math.abs(size.height - displayWidth);
					result = size;
				}
			}
		}
		
		// Null only for a null or empty list.
		return result;
	}
	

	void showBlinkEffect()
	{
		int width = DisplayUtils.getDisplayWidth(true);
		int height = DisplayUtils.getDisplayHeight(true);
		
		View blinkView = new View(this);
		// The tag lets onPictureTaken find and remove this overlay when a burst ends.
		blinkView.setTag("blinkView");
		blinkView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		
		blinkView.setBackgroundColor(Color.WHITE);
		
		ViewGroup cameraPanel = (ViewGroup)findViewById(R.id.camera_panel);
		cameraPanel.addView(blinkView);
		
		Animation blinkEffect = new AlphaAnimation(0.5f, 0.0f);  
		blinkEffect.setDuration(200);
		// fillAfter keeps the view at full transparency after the 200 ms fade; the view itself
		// stays in the panel until the burst ends.
		blinkEffect.setFillAfter(true);
		blinkView.startAnimation(blinkEffect);
	}

	void showFocusAnimation()
	{
		// A running animation, a capture or an open dialog suppresses the effect.
		if (focusAnimating || capturing || hasDialog())
			return;
		
		focusAnimating = true;
		
		int width = DisplayUtils.getDisplayWidth(true);
		int height = DisplayUtils.getDisplayHeight(true);
		
		if (focusPoint == null)
			focusPoint = new Point(width / 2, height / 2);
		
		focusView = new View(this);
		focusView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		
		focusView.setBackgroundColor(Color.BLACK);
		
		ViewGroup cameraPanel = (ViewGroup)findViewById(R.id.camera_panel);
		cameraPanel.addView(focusView);
		
		AnimationSet effect = new AnimationSet(true);
		effect.setDuration(500);
		
		effect.addAnimation(new AlphaAnimation(0.5f, 0.0f));
		effect.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f));
		// The black overlay fades, shrinks to nothing and moves by the tap's fraction of the
		// screen over 500 ms; a tap at (540, 960) on 1080 x 1920 moves it by 0.5 of the parent
		// each way.
		effect.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, (float)focusPoint.x / width, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, (float)focusPoint.y / height));

		effect.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				((ViewGroup)focusView.getParent()).removeView(focusView);
				focusView = null;
				focusAnimating = false;
			}
		});
		focusView.startAnimation(effect);
	}
	
	void onCameraReady()
	{
	}
	
	void updateFlashControls()
	{
		CameraCapabilities info = cameraConfigs[cameraIndex];

		switch (flashMode)
		{
		case On:
			break;
		default:
			break;
		}
	}
	
	void applyCameraSettings()
	{
		CameraCapabilities info = cameraConfigs[cameraIndex];
	}
	
	void onPreviewReady()
	{
	}

	void updateRecordingTime()
	{
		// Whole seconds since recording began, split into hours, minutes and seconds; 3725 seconds
		// shows as 01:02:05.
		long elapsedTime = recordStartTime != 0 ? System.currentTimeMillis() - recordStartTime : 0;
		elapsedTime /= 1000;
		long hour = elapsedTime / 60 / 60;
		long minute = elapsedTime / 60 % 60;
		long second = elapsedTime % 60;
 
		Formatter formatter = new Formatter();
		formatter.format("%02d:%02d:%02d", hour, minute, second);
		String text = formatter.toString();
		formatter.close();
 
		recordingTimeLabel.setText(text);
		 
		// Re-posts itself every 500 ms until stopVideoRecording resets recordStartTime to 0.
		if (recordStartTime != 0)
		{
			recordingTimeLabel.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					updateRecordingTime();
				}
			}, 500);
		}
	}
	
 
	int shotsRemaining;
	boolean singleShot;
	
	/**
	 * start taking burst shot.
	 */
	void takeBurstShot()
	{
		// No burst starts while focusing animates, a capture runs or a dialog is open.
		if (!focusAnimating && !capturing && !hasDialog())
		{
			try
			{
				// takePicture is called before the state changes, so a throw leaves capturing
				// false and nothing else altered.
				camera.takePicture(null, null, this);
				capturing = true;
				singleShot = false;
				// onPictureTaken counts this down once per frame it decodes, reopening the camera
				// for the next frame until it reaches zero.
				shotsRemaining = PhotoConfirmPanel.BURST_COUNT;
				// Only bursts show the white blink overlay.
				showBlinkEffect();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	MediaRecorder videoRecorder;
	String videoPath;
	
	/**
	 * start video recording.
	 */
	void startVideoRecording()
	{
		if (!focusAnimating && !capturing && !hasDialog() && videoRecorder == null)
		{
			// MediaRecorder can only drive the camera after it is unlocked; stopVideoRecording
			// locks it again.
			camera.unlock();
			
			videoRecorder = new MediaRecorder();
			try
			{
				videoRecorder.setCamera(camera);
				videoRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				// MediaRecorder needs the audio and video sources set before the profile, and the
				// output file set before prepare and start.
				videoRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
				
				videoPath = BlackBoxUtils.getNewFilename(BlackBoxUtils.getPhotoLibraryPath(), "mp4");
				// Creates the parent folder of the new file, the path up to its last slash.
				FileUtils.makeDirectory(videoPath.substring(0, videoPath.lastIndexOf('/')));
				videoRecorder.setOutputFile(videoPath);
				// Tags the file as rotated 90 degrees to match the portrait preview; the call
				// exists from API 9.
				if (Build.VERSION.SDK_INT >= 9)
					videoRecorder.setOrientationHint(90);
				
				videoRecorder.setPreviewDisplay(surfaceHolder.getSurface());
				videoRecorder.prepare();
				videoRecorder.start();
				
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				// Any failure during setup cancels the recording, deleting the file and locking
				// the camera again.
				stopVideoRecording(true);
				return;
			}
			
			// Switching cameras is disabled while recording and re-enabled in stopVideoRecording.
			findViewById(R.id.camera_position_button).setEnabled(false);
			capturing = true;
			
			playRecordingSound(true);
			
			// The start time drives the on-screen timer and keeps its update loop running.
			recordStartTime = System.currentTimeMillis();
			updateRecordingTime();
		}
	}
	
	void stopVideoRecording(boolean cancel)
	{
		if (videoRecorder != null)
		{
			try
			{
				// Errors from stop are swallowed so that reset, release and the camera lock still
				// run.
				videoRecorder.stop();
			}
			catch (Throwable t)
			{
				// IllegalStateException if it was called before startVideoRecording or it is called soon after start() 
			}
			try
			{
				videoRecorder.reset();
				videoRecorder.release();
			}
			catch (Throwable t)
			{
			}

			// Gives the camera back to this activity after MediaRecorder used it.
			camera.lock();
			// Cancelled recordings are deleted; finished ones are announced to the media system as
			// new files.
			if (cancel)
			{
				// delete invalid video
				if (videoPath != null)
					FileUtils.deleteFile(videoPath);
			}
			else
				BlackBoxUtils.broadcastNewMedia(this, videoPath);
			
			videoPath = null;
			videoRecorder = null;
			
			findViewById(R.id.camera_position_button).setEnabled(true);
			updateCameraControls();
			
			capturing = false;
			// Zero ends the updateRecordingTime loop.
			recordStartTime = 0;
			
			playRecordingSound(false);
		}
	}
	
	long recordStartTime = 0;
	
	/**
	 * switch front-back camera.
	 */
	void switchCamera()
	{
		// Null or one camera leaves the current camera as it is.
		if (cameraConfigs == null || cameraConfigs.length == 1)
		{
			// single camera case.... do nothing
		}
		else
		{
			releaseCamera(0);
			// Cycles through cameras; with two, 0 becomes 1 and 1 becomes 0.
			cameraIndex = ((cameraIndex + 1) % cameraConfigs.length);
			// releaseCamera(0) removed the surface, so openPreview builds a new one and
			// surfaceChanged starts the newly selected camera.
			openPreview();
		}
	}
	
	/**
	 * take single shot
	 */
	void takeSingleShot()
	{
		// Same guard as the burst and video starts; a rejected tap or phrase is simply dropped.
		if (focusAnimating || capturing || hasDialog())
			return;
		
		shotsRemaining = 1;
		capturing = true;
		singleShot = true;
		try
		{
			camera.takePicture(null, null, this);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// No picture is coming, so the next shot must not wait for one.
			capturing = false;
		}
	}

	Size pickPictureSize(List<Size> pictureSizes)
	{
		Size result = null;
		// Relies on pictureSizes being sorted by area and non-empty; with 9 sizes Low takes index
		// 0, Medium 3, High 6 and VeryHigh 8.
		switch (imageQuality)
		{
		case Low:
			// low image 크기
			result = pictureSizes.get(0);
			break;
			
		case Medium:
			// medium image 크기
			result = pictureSizes.get(pictureSizes.size() / 3);
			break;
			
		case High:
			// 보통크기의 2/3 를 빼온다.
			result = pictureSizes.get(pictureSizes.size() * 2 / 3);
			break;
			
		case VeryHigh:
			// 최고 크기를 뽑는다.
			result = pictureSizes.get(pictureSizes.size() - 1);
			break;
		}
		
		return result;
	}

	/**
	 * set camera parameters.
	 * @param pictureWidth
	 * @param pictureHeight
	 * @param previewWidth
	 * @param previewHeight
	 * @param info
	 */
	void applyCameraParameters(int pictureWidth,
			int pictureHeight, int previewWidth, int previewHeight,
			CameraCapabilities info) 
	{
		// Sizes and format are applied in one setParameters call together with the flash mode.
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureSize(pictureWidth, pictureHeight);
		parameters.setPreviewSize(previewWidth, previewHeight);
		parameters.setPictureFormat(ImageFormat.JPEG);

		// if camera has no flash, turn off flash.. 
		if (flashMode == FlashMode.On && !info.supportFlash)
			flashMode = FlashMode.Off;

		if (flashMode == FlashMode.On) 
		{
			parameters.setFlashMode(Parameters.FLASH_MODE_ON);
		}
		else
		{
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
		}

		camera.setParameters(parameters);
	}

	/**
	 * change focus mode.
	 * fixed - focus distance is set to display object at hyperFocus distance.
	 * autofocus - needs manual/tab to convert to continuous focusing
	 * continuous focus
	 * @param focusMode 
	 */
	void setFocusMode(FocusMode focusMode)
	{
		if (camera == null)
			return;

		// Unsupported modes fall back in order: AutoFocus to Continuous, then Continuous to Fixed
		// when the current capture mode's continuous focus is missing; a camera lacking both auto
		// and continuous photo focus ends at Fixed.
		CameraCapabilities info = cameraConfigs[cameraIndex];

		if (focusMode == FocusMode.AutoFocus && !info.supportAutoFocus)
			focusMode = FocusMode.Continuous;

		if (focusMode == FocusMode.Continuous)
		{
			if (captureMode == CaptureMode.Video)
			{
				if (!info.supportVideoContinuousFocus)
					focusMode = FocusMode.Fixed;
			}
			else
			{
				if (!info.supportPhotoContinuousFocus)
					focusMode = FocusMode.Fixed;
			}
		}

		// The field holds the chosen mode before the camera is asked; the catch below overwrites
		// it if the camera refuses.
		this.focusMode = focusMode;
		
		Camera.Parameters params = camera.getParameters();
		switch (focusMode)
		{
		case AutoFocus:
			// start auto-focus.		
			params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			break;

		case Fixed:
			params.setFocusMode(Parameters.FOCUS_MODE_FIXED);
			break;

		case Continuous:
			if (captureMode == CaptureMode.Video)
				params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			else
				params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			break;
		}

		// set the focus mode
		try
		{
			// If the camera rejects the mode, Fixed and then AutoFocus are tried; if every attempt
			// throws, the field returns to the mode chosen above.
			camera.setParameters(params);
		}
		catch (Throwable t)
		{
			// 설정에 실패하면 fixed, auto 순서로 다시 시도한다.
			this.focusMode = FocusMode.Fixed;
			params.setFocusMode(Parameters.FOCUS_MODE_FIXED);
			try
			{
				camera.setParameters(params);
			}
			catch (Throwable t1)
			{
				this.focusMode = FocusMode.AutoFocus;
				params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
				try
				{
					camera.setParameters(params);
				}
				catch (Throwable t2)
				{
					this.focusMode = focusMode;
				}
			}
		}

		applyCameraSettings();
		
		// Only auto-focus needs an explicit start; continuous and fixed modes run on their own.
		if (this.focusMode == FocusMode.AutoFocus)
		{
			autoFocusWithRetry(5);
		} 
	}
	
	void autoFocusWithRetry(int retryCount)
	{
		if (camera != null)
		{
			try
			{
				// autoFocusPending is set only after autoFocus has been accepted.
				camera.autoFocus(this);
				autoFocusPending = true;
			}
			catch (Throwable t)
			{
				// Each failure schedules another try 200 ms later, carrying the remaining count in
				// the command tag; starting from 5 that allows one try plus five retries.
				if (retryCount > 0)
				{
					DelayedCommand command = new DelayedCommand(200);
					command.setTag(retryCount - 1);
					command.setOnCommandResult(new Command.CommandListener()
					{
						@Override
						public void onCommandCompleted(Command sender)
						{
							autoFocusWithRetry(sender.getTag());
						}
					});
					command.execute();
				}
			}
		}
	}
	
	CameraCapabilities readCameraCapabilities(Parameters parameters)
	{
		CameraCapabilities result = new CameraCapabilities();
		result.isFrontCamera = false;

		result.pictureSizes = parameters.getSupportedPictureSizes();
		// Oversized sizes are dropped before sorting, so every index pickPictureSize uses is
		// within the limit.
		removeLargePictureSizes(result.pictureSizes);

		result.previewSizes = parameters.getSupportedPreviewSizes();
		result.supportFlash = containsString(
				parameters.getSupportedFlashModes(), Parameters.FLASH_MODE_ON);
		result.supportAutoFocus = containsString(
				parameters.getSupportedFocusModes(),
				Parameters.FOCUS_MODE_AUTO);
		result.supportPhotoContinuousFocus = containsString(
				parameters.getSupportedFocusModes(),
				Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		result.supportVideoContinuousFocus = containsString(
				parameters.getSupportedFocusModes(),
				Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		
		result.zoomSupported = parameters.isZoomSupported();
		result.maxZoomValue = parameters.getMaxZoom();
		
		// Ascending by area, so 640 x 480 (307,200) sorts before 1280 x 720 (921,600); equal areas
		// compare as equal.
		Collections.sort(result.pictureSizes, new Comparator<Size>() 
		{
			@Override
			public int compare(Size o1, Size o2) 
			{
				int mul1 = o1.width * o1.height;
				int mul2 = o2.width * o2.height;
				return mul1 == mul2 ? 0 : (mul1 > mul2 ? 1 : -1);
			}
		});

		return result;
	}
	
	/**
	 * A null list, such as a camera reporting no flash modes, counts as not containing the item.
	 */
	boolean containsString(List<String> list, String item)
	{
		if (list != null)
		{
			int count = list.size();
			for (int i = 0; i < count; ++i)
			{
				if (list.get(i).equals(item))
					return true;
			}
			return false;
		}
		else
			return false;
	}


	@SuppressLint("NewApi")
	void playShutterSound()
	{
		try
		{
			// Created on first use and reused; MediaActionSound needs API 16, and any Throwable on
			// older levels only silences the click.
			if (shutterSound == null)
				shutterSound = new MediaActionSound();
			shutterSound.play(MediaActionSound.SHUTTER_CLICK);
		}
		catch (Throwable t)
		{
		}
	}
	
	@SuppressLint("NewApi")
	void playRecordingSound(boolean startSound)
	{
		String modelName = Build.MODEL;
		
		// Start and stop sounds play only on one device model prefix at API level 16; elsewhere
		// recording is silent.
		if (modelName.startsWith("SHV-E210") && Build.VERSION.SDK_INT == 16)
		{
			try
			{
				shutterSound = new MediaActionSound();
				if (startSound)
					shutterSound.play(MediaActionSound.START_VIDEO_RECORDING);
				else
					shutterSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Shared by the shutter click and the recording sounds; playRecordingSound replaces it with a
	 * new instance each time.
	 */
	MediaActionSound shutterSound;
	
	/**
	 * Once set it stays true for the life of the activity and is handed back in onBackPressed.
	 */
	boolean needReload;
	
	
	@Override
	public void onCloseViewDialog(PopupDialog view, int resultCode)
	{
		// Latches true once any dialog closes with RESULT_OK. The value is returned to the caller
		// on back press.
		if (!needReload)
			needReload = resultCode == PopupDialog.RESULT_OK;
		viewDialog = null;
		
		// The preview was held back while the dialog was open, so it is reopened when the dialog
		// closes.
		openPreview();
	}

	@Override
	public void onShowViewDialog(PopupDialog view)
	{
		// A non-null viewDialog is what hasDialog reports, blocking shots and preview restarts.
		viewDialog = view;
	}
	
	boolean hasDialog()
	{
		return viewDialog != null;
	}

	boolean dismissDialog()
	{
		if (viewDialog != null)
		{
			// The dialog handles the back press itself; onCloseViewDialog clears viewDialog when
			// it closes.
			viewDialog.backPressed();
			return true;
		}
		else
			return false;
	}
	
	
	
	/**
	 * release camera & remove SurfaceView from activity.
	 * @param delayMS delay before removing the SurfaceView
	 */
	void releaseCamera(int delayMS)
	{
		// Any recording is cancelled first, deleting its file, because the camera is about to be
		// released.
		stopVideoRecording(true);

		if (camera != null)
		{
			// stop focusing
			if (autoFocusPending)
			{
				// Pending focus and smooth zoom are stopped before the preview stops.
				camera.cancelAutoFocus();
				autoFocusPending = false;
			}
			
			if (zooming)
			{
				camera.stopSmoothZoom();
				zooming = false;
			}
			
			// and release camera
			try 
			{
				// Errors while stopping or releasing are ignored; the field is nulled in every
				// case so the next start opens a fresh camera.
				camera.stopPreview();
				camera.release();
			} 
			catch (Throwable e) 
			{
			}
			camera = null;
		}

		// A positive delay keeps the last preview frame on screen before the surface is removed;
		// zero removes it immediately.
		if (delayMS > 0)
		{
			DelayedCommand releasePreviewCmd = new DelayedCommand(delayMS);
			releasePreviewCmd.setOnCommandResult(new Command.CommandListener() 
			{
				@Override
				public void onCommandCompleted(Command sender) 
				{
					releasePreview();
				}
			});
			releasePreviewCmd.execute();
		} 
		else
			releasePreview();
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) 
	{
		// Focus finished, so releaseCamera no longer needs to cancel it.
		autoFocusPending = false;
	}

	@Override
	public void onPictureTaken(final byte[] data, Camera camera) 
	{
		playShutterSound();
		
		CameraCapabilities info = cameraConfigs[cameraIndex];
		
		// The back camera is rotated 90 degrees for portrait, the front camera 270 degrees and
		// mirrored.
		final int rotateAngle = info.isFrontCamera ? 270 : 90;
		if (singleShot)
		{
			Bitmap originImage = null;
			
			// Cleared before decoding so that a failed decode does not block the next shot.
			capturing = false;
			
			try
			{
				// VeryHigh quality passes 1 to createImageFromBuffer, every other quality passes
				// 2.
				originImage = imageQuality == ImageQuality.VeryHigh ? ImageUtils.createImageFromBuffer(data, 1) : ImageUtils.createImageFromBuffer(data, 2);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			
			if (originImage != null)
			{
				Bitmap rotatedImage = ImageUtils.rotateImage(originImage, rotateAngle, info.isFrontCamera);
				// The source bitmap is recycled only when rotation produced a new one.
				if (originImage != rotatedImage)
					originImage.recycle();
				
				// The panel receives the rotated bitmap, its angle and flip flag, and the last
				// known location.
				PhotoConfirmPanel view = new PhotoConfirmPanel(getApplicationContext());
				view.rotateAngle = rotateAngle;
				view.needFlip = info.isFrontCamera;
				view.setCapturedPhoto(rotatedImage);
				view.setLocation(LocationNotifier.getInstance().getLastLocation());
				view.show(this, containerView, this, R.layout.photo_confirm_panel, PopupDialog.AnimationDirection.FromBottom, 0, null);
			
				// The raw JPEG bytes are handed to the background thread through this field; the
				// thread clears it after writing tempx.dat.
				this.pictureData = data;
				
				// 촬영 데이터를 임시 파일로 저장한다.
				new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						String tempFileName = BlackBoxUtils.getPhotoLibraryPath() + "/tempx.dat";
						FileUtils.makeDirectory(BlackBoxUtils.getPhotoLibraryPath());
						FileUtils.writeFileFromBuffer(tempFileName, pictureData);
						pictureData = null;
					}
				}).start();
			}
		}
		else
		{
			// Burst frames are decoded, rotated and written one by one as JPEG files instead of
			// being shown.
			String tempPath = BlackBoxUtils.getPhotoLibraryPath();
			
			FileUtils.makeDirectory(tempPath);				

			// shotsRemaining starts at BURST_COUNT (6), so the files are temp0.dat to temp5.dat. A
			// frame that fails to decode does not decrement the count, so the next frame reuses the
			// same name.
			tempPath = tempPath + "/temp" + (PhotoConfirmPanel.BURST_COUNT - shotsRemaining) + ".dat";
			
			
			// A frame that fails to decode writes nothing and leaves shotsRemaining unchanged.
			Bitmap originImage = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (originImage != null)
			{
				// rotateAngle is 270 only for the front camera, so this flips exactly the
				// front-camera frames.
				Bitmap rotatedImage = ImageUtils.rotateImage(originImage, rotateAngle, rotateAngle == 270);
				if (rotatedImage != null)
				{
					// Saved with JPEG quality 90, with the last known location written to EXIF
					// when there is one.
					ImageUtils.saveBitmapToJpg(rotatedImage, tempPath, 90);
					
					Location location = LocationNotifier.getInstance().getLastLocation();
					if (location != null)
						ImageUtils.writeLocationEXIF(tempPath, location);
				}
				
				if (originImage != rotatedImage)
					originImage.recycle();
				if (rotatedImage != null)
					rotatedImage.recycle();
				
				--shotsRemaining;
			}
			
			// After the last frame the blink overlay is removed, capturing ends and the confirm
			// panel opens with no captured photo set.
			if (shotsRemaining == 0)
			{
				ViewGroup cameraPanel = (ViewGroup)findViewById(R.id.camera_panel);
				View blinkView = cameraPanel.findViewWithTag("blinkView");
				if (blinkView != null)
				{
					blinkView.clearAnimation();
					cameraPanel.removeView(blinkView);
				}
				
				capturing = false;

		        PhotoConfirmPanel view = new PhotoConfirmPanel(getApplicationContext());
		        view.show(this, containerView, this, R.layout.photo_confirm_panel, PopupDialog.AnimationDirection.FromBottom, 0, null);			
			}
			else
			{
				// More frames are due: releasing and reopening the camera makes startCameraPreview
				// take the next picture because capturing is still true.
				releaseCamera(0);
				openPreview();
			}
		}
	}
	
	byte[] pictureData;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.take_photo);
		setSpeechMode(SpeechMode.Photo);
		
		// When permissions are missing, initialize runs from onRequestPermissionsResult instead.
		if (checkStoragePermissions())
			initialize();
	}
	
	@Override
	protected void onDestroy()
	{
		// Drops pending keyguard polls so the static handler stops calling into this activity.
		messageHandler.removeMessages(MESSAGE_CHECK_KEYGUARD_STATE);
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Before initialize has run there is no camera or recognizer to stop.
		if (started)
			suspend();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (started)
			startMotionRecognizer();
	}
	
	@Override
	protected int getLayoutResId() 
	{
		// onCreate sets the layout with setContentView instead.
		return 0;
	}

	@Override
	protected void initViews() 
	{
	}
	
	void setToolbarVisible(boolean visible, boolean animated)
	{
        final View toolbar = findViewById(R.id.toolbar_panel);
        Animation moveIn = null;
        // The toolbar slides horizontally by its parent's full width over 200 ms with accelerating
        // speed.
        if (animated)
        {
            if (visible)
                toolbar.setVisibility(View.VISIBLE);

            // Showing slides in from the right edge to its place; hiding slides from its place out
            // to the right.
            if (visible)
                moveIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            else
                moveIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                
            moveIn.setDuration(200);
            moveIn.setInterpolator(new AccelerateInterpolator());
            // fillAfter holds the end position after the slide finishes.
            moveIn.setFillAfter(true);
        
            // Only hiding needs the end callback, which clears the animation and makes the toolbar
            // invisible.
            if (!visible)
                moveIn.setAnimationListener(new Animation.AnimationListener() 
                {
                    @Override
                    public void onAnimationStart(Animation animation) 
                    {
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) 
                    {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) 
                    {
                        toolbar.clearAnimation();
                        toolbar.setVisibility(View.INVISIBLE);
                    }
                });
        
            toolbar.startAnimation(moveIn);
        }
        else
            toolbar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        
		toolbarVisible = visible;
	}

	@Override
	protected void onSpeechStart() 
	{
	}

	@Override
	protected void onSpeechEnd() 
	{
	}

	@Override
	protected void onNoResult() 
	{
	}

	@Override
	protected void onUnknownCommand(String text)
	{
		// Removes spaces and two suffixes so that phrase variants reduce to the same token before
		// the comparisons.
		String temp = text.replace(" ", "");
		temp = temp.replace("주세요", "");
		temp = temp.replace("해", "");
		
		// Clearing the focus state lets the shot pass the focusAnimating guard in takeSingleShot;
		// takeBurstShot below is preceded by the same reset.
		if (temp.equals("찍어") || temp.equals("치즈") || temp.equals("김치"))
		{
			focusPoint = null;
			focusView = null;
			focusAnimating = false;
			takeSingleShot();
		}
		else if (temp.equals("여러장찍어") || temp.equals("여러장"))
		{
			focusPoint = null;
			focusView = null;
			focusAnimating = false;
			takeBurstShot();
		}
		else if (temp.equals("포커스"))
		{
			// switch to continuous focus and show focus animation.
			setFocusMode(FocusMode.Continuous);
			// Same effect as a tap, aimed at the last focus point or the centre.
			showFocusAnimation();
		}
		else if (temp.equals("플래쉬") || temp.equals("플래시"))
		{
			// Only an open camera with a flash can switch it.
			if (camera == null || !cameraConfigs[cameraIndex].supportFlash)
				return;
			// The voice toggle uses torch mode, a steady light, instead of the flash-on mode
			// applyCameraParameters sets.
			Parameters params = camera.getParameters();
			if (flashMode == FlashMode.On)
				params.setFlashMode(Parameters.FLASH_MODE_OFF);
			else
				params.setFlashMode(Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			
			if (flashMode == FlashMode.On)
				flashMode = FlashMode.Off;
			else
				flashMode = FlashMode.On;
		}
		else if (temp.equals("반대") || temp.equals("반대로") || temp.equals("정면") || temp.equals("앞") || temp.equals("셀카"))
		{
			// switch camera
			switchCamera();
		}
		else if (hasDialog() && temp.equals("저장"))
		{
			// Save and cancel phrases only apply while a dialog is open; they reach it as events
			// through CommandDispatcher.
			CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_SAVE_PHOTO, null);
		}
		else if (hasDialog() && temp.equals("취소"))
		{
			CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_SAVE_CANCEL, null);
		}
		else if (temp.equals("종료"))
		{
		}
	}

	
	@Override
	protected void onPartialSpeechResults(ArrayList<String> matches) 
	{
	}

	@Override
	protected String getScreenName() 
	{
		return "ParrotSearch";
	}

	@Override
	protected void onFinalResults(ArrayList<String> matches) 
	{
	}

	@Override
	public void onBackPressed()
	{
		// Open popup views are closed first, then the dialog; only when neither exists does the
		// activity finish.
		if (tryDismissPopupView())
			return;
		if (dismissDialog())
			return;
		
		Intent data = new Intent();
		// Reports whether any dialog closed with RESULT_OK during this session.
		data.putExtra("needReload", needReload);
		setResult(RESULT_OK, data);
		
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) 
	{
		// The logo button acts by captureMode; the position button switches cameras.
		switch (v.getId())
		{
		case R.id.logo_button:
			// take a photo
			switch (captureMode)
			{
			case OneShot:
				focusPoint = null;
				focusView = null;
				focusAnimating = false;
				takeSingleShot();
				break;
			
			case BurstShot:
				takeBurstShot();
				break;
				
			case Video:
				// In video mode the same button starts a recording or, if one is running, stops
				// and keeps it.
				if (videoRecorder == null)
					startVideoRecording();
				else
					stopVideoRecording(false);
				break;
			}
			break;
			
		case R.id.camera_position_button:
			switchCamera();
			break;
			
		}
	}


	@Override
	public boolean onDoubleTap(MotionEvent event) 
	{
		return true;
	}


	@Override
	public boolean onDoubleTapEvent(MotionEvent e) 
	{
		return false;
	}


	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) 
	{
		// The tap point, in view coordinates, becomes the target of the focus animation.
		focusPoint = new Point((int)event.getX(), (int)event.getY());
		setFocusMode(FocusMode.Continuous);
		showFocusAnimation();
		return true;
	}


	@Override
	public boolean onDown(MotionEvent event) 
	{
		return false;
	}


	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
			float velocityY) 
	{
		return false;
	}


	@Override
	public void onLongPress(MotionEvent event) 
	{
	}


	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
			float distanceY) 
	{
		return false;
	}


	@Override
	public void onShowPress(MotionEvent event) 
	{
	}


	@Override
	public boolean onSingleTapUp(MotionEvent event) 
	{
		return false;
	}
	

	@Override
	public boolean onScale(ScaleGestureDetector detector) 
	{
		// Pinches on a camera without zoom, or while a smooth zoom is still running, are not
		// consumed.
		CameraCapabilities info = cameraConfigs[cameraIndex];
		if (info.zoomSupported && !zooming)
		{
			Log.d("XXX", "Scale Factor : " + currentZoom);
			
			// Accumulates pinch factors: with maxZoomValue 10 and currentZoom 1.0, a factor of 2.5
			// gives 2.5 and zoom index 1; a further 1.1 gives 2.75, same index, no call.
			float scaleFactor = currentZoom * detector.getScaleFactor();
			if (scaleFactor < 1.0f)
				scaleFactor = 1.0f;
			else if (scaleFactor > info.maxZoomValue + 1)
				scaleFactor = info.maxZoomValue + 1;

			// The camera is driven only when the integer part changes, which limits smooth zoom
			// calls.
			boolean zoomChanged = (int)scaleFactor != (int)currentZoom;
			currentZoom = scaleFactor;

			if (zoomChanged)
			{
				zooming = true;
				// The camera's zoom index starts at 0, hence the minus one.
				int zoomValue = (int)currentZoom - 1;
				camera.startSmoothZoom(zoomValue);
			}
			return true;
		}
		return false;
	}


	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) 
	{
		// true lets the detector go on to onScale.
		return true;
	}


	@Override
	public void onScaleEnd(ScaleGestureDetector detector) 
	{
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		// The scale detector sees an event only when the gesture detector did not consume it.
		return (gestureDetector != null && gestureDetector.onTouchEvent(event)) ||
				(scaleDetector != null && scaleDetector.onTouchEvent(event));
	}
	
	// SurfaceHolder.Callback interface begin
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{
		// Each surface change stores the new holder and starts the delayed camera start, unless a
		// dialog is open.
		surfaceHolder = holder;
		if (!hasDialog())
			openPreview();
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
	// SurfaceHolder.Callback interface end

	@Override
	public void onControlPadClick(int arrow, int repeatCount) 
	{
	}

	@Override
	public void onUpdateCursorPos(int id, double x, double y) 
	{
		// Cursor movement only matters while a dialog is shown.
		if (viewDialog != null)
			viewDialog.handleUpdateCursorPos(x, y);
	}

	@Override
	public void onNeedScrollContentSize(Point sender) 
	{
		// The scroll content size is the full display, and an open dialog may then adjust it.
		sender.x = DisplayUtils.getDisplayWidth(true);
		sender.y = DisplayUtils.getDisplayHeight(true);
		
		if (viewDialog != null)
			viewDialog.handleOnNeedScrollContentSize(sender);
	}

	@Override
	public void onZoomChange(int zoomValue, boolean pendingChange, Camera camera) 
	{
		// A true flag ends the smooth zoom, letting onScale start another.
		if (pendingChange)
			zooming = false;
	}

	@Override
	public void onCaptureMotion(int pointedSide) 
	{
	}

	@Override
	public void onAccelerated(double accelX, double accelY, double accelZ) 
	{
		if (hasDialog())
			return;
		
		// Total shake is the sum of absolute components; 0.03 + 0.02 + 0.02 = 0.07 exceeds 0.06
		// and shows the shaking logo.
		if (Math.abs(accelX) + Math.abs(accelY) + Math.abs(accelZ) > 0.06)
			((ImageButton)findViewById(R.id.logo_button)).setImageResource(R.drawable.logo_shaking);
		else
			((ImageButton)findViewById(R.id.logo_button)).setImageResource(R.drawable.logo_stable);
	}

	@Override
	public void onLocationUpdated(Location newLocation) 
	{
	}

	@Override
	public void onNotifyEvent(int eventId, Object sender) 
	{
		// Any notified event reopens or restarts the preview.
		openPreview();
	}
}
