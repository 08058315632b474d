/*
 * Runs the first-launch intro: a splash view covers the screen until a delayed command hides it,
 * then a four-page pager appears with a row of dots whose active dot follows the swipe. The last
 * page's start button dispatches an event that this activity observes. When it arrives, the
 * activity stops observing, sets eventDispatched and checks the runtime permissions, asking for
 * any that are missing. Main starts once every permission is granted, either right away or in
 * onResume after the permission dialog closes. Layout listeners fill dotPositions and the scroll
 * listener reads it.
 */
package com.peltazo.blackbox.ui.timeline;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.qualavik.appframework.activity.BaseActivity;
import com.qualavik.appframework.animation.DisplayUtils;
import com.qualavik.appframework.animation.PrefStore;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.CommandDispatcher;
import com.qualavik.appframework.command.DelayedCommand;
import com.peltazo.blackbox.MainActivity;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;

import java.util.ArrayList;

/**
 * Observes the intro-finish event through CommandDispatcher. It registers in initViews and
 * unregisters when the event arrives or on destroy.
 */
public class IntroActivity extends BaseActivity implements CommandDispatcher.EventObserver {
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    View splashView;
    View dotLayout;
    ImageView activeDot;

    /**
     * Screen x of each of the four inactive dots, indexed by page. Entries stay 0 until that dot
     * has been laid out.
     */
    float [] dotPositions = null;

    /**
     * Display width, used as one page's width to turn a scroll offset in pixels into a fraction.
     */
    int screenWidth = 0;

    /**
     * Set once the start event has arrived. Until then, onResume neither checks permissions nor
     * leaves the intro.
     */
    boolean eventDispatched = false;

    /**
     * Checked as one set: main starts only when every entry is granted, and only the missing ones
     * are requested.
     */
    public static final String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private class IntroPagerAdapter extends FragmentPagerAdapter {
        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The index stored in each fragment picks which intro layout it inflates.
            return new IntroActivityFragment(position);
        }

        @Override
        public int getCount() {
            // Must equal the length of dotPositions and be one more than the last-page index
            // checked in onPageSelected.
            return 4;
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_intro;
    }

    @Override
    protected void initViews() {

        // Registered first so the start button on the last page reaches onEventDispatched. The
        // registration is removed there or in onDestroy.
        CommandDispatcher.getInstance().registerObserver(BlackBoxUtils.EVT_ID_EVT_FINISH_INTRO, this);

        screenWidth = DisplayUtils.getDisplayWidth(false);
        pager = (ViewPager) findViewById(R.id.vp_splash);
        splashView = findViewById(R.id.intro_splash);
        dotLayout = findViewById(R.id.ll_bottom_dot);
        // The dots stay hidden while the splash covers the screen; the delayed command shows them.
        dotLayout.setVisibility(View.GONE);

        activeDot = (ImageView) findViewById(R.id.intro_dot_true);
        pagerAdapter = new IntroActivity.IntroPagerAdapter(getSupportFragmentManager());
        dotPositions = new float[4];

        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                          @Override
                                          public void onPageScrollStateChanged(int state) {
                                          }

                                          @Override
                                          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                              // Fraction of the way toward the next page. For
                                              // example, 540 px scrolled on a 1080 px screen gives
                                              // 0.5.
                                              float offset = (float)positionOffsetPixels / screenWidth;
                                              if ( offset == 0 ) {
                                                  // At rest, the active dot snaps onto the dot of the
                                                  // current page.
                                                  activeDot.setX( dotPositions[position]);
                                              } else {
                                                  // On the last page there is no next dot, so the
                                                  // indicator is left where it was.
                                                  if ( position + 1 < dotPositions.length ) {
                                                      float distance = dotPositions[position + 1] - dotPositions[position];
                                                      // Linear interpolation between neighbouring dots:
                                                      // dots at x 100 and 140 with offset 0.5 put the
                                                      // active dot at 120.
                                                      activeDot.setX(dotPositions[position] + distance * offset);
                                                  }
                                              }
                                          }

                                          @Override
                                          public void onPageSelected(int position) {
                                              // Page 3 is the last page, the one holding the start
                                              // button, and it shows no dots.
                                              if ( position == 3 ) {
                                                  dotLayout.setVisibility(View.GONE);
                                              } else {
                                                  dotLayout.setVisibility(View.VISIBLE);
                                              }
                                          }
                                      }
        );

        // 도트의 위치가 미리 잡혀있도록 한다.
        findViewById(R.id.intro_dot_false1).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs whenever the first dot is laid out, so the stored position stays current.
                // It also places the active dot, because the pager opens on page 0.
                dotPositions[0] = view.getX();
                activeDot.setX(dotPositions[0]);
            }
        });
        findViewById(R.id.intro_dot_false2).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The other three dots only record their position; the active dot reaches them
                // through scrolling.
                dotPositions[1] = view.getX();
            }
        });
        findViewById(R.id.intro_dot_false3).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                dotPositions[2] = view.getX();
            }
        });
        findViewById(R.id.intro_dot_false4).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                dotPositions[3] = view.getX();
            }
        });

        // 스플래시
        DelayedCommand cmd = new DelayedCommand(1500);
        // When the command completes, the splash is removed and the dot row appears over the
        // pager.
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                splashView.setVisibility(View.GONE);
                dotLayout.setVisibility(View.VISIBLE);
            }
        });
        cmd.execute();

    }

    public void gotoMain() {
        // Writes 0 under "isIntro" before leaving. Finishing removes the intro from the back
        // stack, so Back does not return to it.
        PrefStore.setIntValue(this, "isIntro", 0);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public static final int REQ_PERMISSIONS = 33;

    /**
     * Returns true below API 23, where permissions come with the install, or when all are granted.
     * Otherwise it returns false. With force false it also requests the missing ones, and the
     * answer arrives in onRequestPermissionsResult with REQ_PERMISSIONS; with force true it only
     * reports.
     */
    boolean checkPermissionsGranted(boolean force) {
        if ( android.os.Build.VERSION.SDK_INT >= 23 ) {
            ArrayList<String> missedPermissions = new ArrayList<String>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missedPermissions.add(permission);
                }
            }
            if ( missedPermissions.size() != 0 ) {
                if ( force ) {
                    return false;
                } else {
                    // The request is asynchronous, so false is returned before the user answers.
                    requestPermissions(missedPermissions.toArray(new String[0]), REQ_PERMISSIONS);
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onEventDispatched(int eventID, Object param) {
        // Unregistering first keeps a second start press from running this again. eventID and
        // param are not examined, since this is the only registration.
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_EVT_FINISH_INTRO, this);
        eventDispatched = true;

        // case[1] 모든 권한이 부여되었는지 검사
        if ( checkPermissionsGranted(false) ) {
            gotoMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( requestCode == REQ_PERMISSIONS) {
            // Only re-checks, without asking again. Moving on to main is left to onResume; a
            // denied permission closes the intro, as a failed request does below.
            if ( !checkPermissionsGranted(true) ) {
                finish();
            }
        } else {
            // Permission 요청에 실패하면 꺼져버린다.
            if ( grantResults == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                finish();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Also removes the observer when the intro closes before the start event came.
        CommandDispatcher.getInstance().unregisterObserver(BlackBoxUtils.EVT_ID_EVT_FINISH_INTRO, this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // case[1] 모든 권한이 부여되었는지 검사
        if ( eventDispatched && checkPermissionsGranted(false) ) {
            gotoMain();
        }
    }
}
