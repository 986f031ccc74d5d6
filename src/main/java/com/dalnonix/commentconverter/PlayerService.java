/*
 * Plays a comment file as a time-synced overlay without any video: onCreate adds three windows (a
 * touch-through comment layer, a controller bar and a small tab that toggles the bar), reads
 * preferences and builds the loader. setView must then be given the file's URI; it starts the
 * load, registers the notification receiver and enters the foreground. The loader's callbacks post
 * handler codes: 0 runs an optional countdown and then starts the 10 ms draw loop (code 2) and the
 * 400 ms clock and rotation loop (code 5). The play position is a millisecond counter advanced
 * from wall-clock time, and MessageView draws the comments through the drawMessageView callback.
 */
package com.dalnonix.commentconverter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 画面上にコメントを流すサービス
 *
 */
@SuppressWarnings("deprecation")
public class PlayerService extends Service implements
    MessageView.Callback, Handler.Callback {

  /**
   * Delay between redraws, in milliseconds; each redraw also advances the play position.
   */
  private static final long INTERVAL_DRAW_MESSAGE = 10;
  /**
   * Period of the code 5 loop, which refreshes the seek bar and time label and checks for a
   * rotation.
   */
  private static final long INTERVAL_TIME_UPDATE  = 400;

  /**
   * How long the controller stays visible after the last interaction before code 4 hides it.
   */
  private static final int AUTO_HIDE_DELAY_MILLIS = 6000;

  /**
   * Parameter types used to look up setForeground(boolean) by reflection when startForeground is
   * not found.
   */
  private static final Class<?>[] mSetForegroundSignature = new Class[] {
    boolean.class };
  private static final Class<?>[] mStartForegroundSignature = new Class[] {
    int.class, Notification.class };
  private static final Class<?>[] mStopForegroundSignature = new Class[] {
    boolean.class };

  /**
   * Only used by the setForeground fallback path, which has to post and cancel the notification
   * itself.
   */
  private NotificationManager mNM;
  private Method mSetForeground;
  private Method mStartForeground;
  private Method mStopForeground;
  private String mPath = "";
  private File mFile = null;
  private boolean mEnableHardwareAccelerated = true;
  private int mOrientation;
  private MessageChatController mMessageChatController = new MessageChatController();
  private HandlerWrapper mHandler = new HandlerWrapper(this);
  private long mStartTime;
  private int mCurrentVpos = 0;
  /**
   * Target position in milliseconds for the last seek; -1 until a seek happens.
   */
  private int mSeekVpos = -1;
  /**
   * Offset added to every vpos, in vpos units of 10 ms, so 100 equals one second.
   */
  private int mCommentShift = 0;
  private boolean mPlaying = false;
  private boolean mSeeking = false;
  private boolean mMessageDisable = false;
  private boolean mControllerAutoHide;
  private String mFileName = "";
  private MessageLoaderInterface mMessageLoader;
  private View mView;
  private WindowManager.LayoutParams mParams;
  private View mContorollerView;
  private WindowManager.LayoutParams mContorollerParams;
  private View mOpenControllerView;
  private WindowManager.LayoutParams mOpenParams;
  private MessageView mMessageView;
  private int mSeekInterval = 5;
  private int mPlayerPosition = 2;
  /**
   * Countdown in seconds shown before playback starts; code 0 decrements it once per second until
   * it reaches zero.
   */
  private int mStratTimer = 0;

  private TextView mTextPlayerInfo;
  private TextView mTextPlayingTime;
  /**
   * Used only as a flag: non-null from setWait until loading ends, and codes 0 and 1 act only
   * while it is set.
   */
  private Object mWaitDialog = null;

  private ImageButton mButtonFromBegin;
  private ImageButton mButtonRew;
  private ImageButton mButtonPause;
  private ImageButton mButtonFf;
  private ToggleButton mButtonCommentOnOff;
  private ImageButton mButtonClose;
  private ImageButton mMinimize;
  private SeekBar mSeekBar;

  /**
   * サービスのバインド用クラス
   */
  public class OverlayServiceBinder extends Binder {

    PlayerService getService() {
      return PlayerService.this;
    }
  }

  private final IBinder mBinder = new OverlayServiceBinder();

  private Object[] mSetForegroundArgs = new Object[1];
  private Object[] mStartForegroundArgs = new Object[2];
  private Object[] mStopForegroundArgs = new Object[1];

  /**
   * Reflection exceptions are printed and swallowed, so a failed call leaves the service running
   * with no foreground change.
   */
  void invokeMethod(Method method, Object[] args) {
    try {
      method.invoke(this, args);
    } catch (InvocationTargetException e) {

      e.printStackTrace();
    } catch (IllegalAccessException e) {

      e.printStackTrace();
    }
  }

  /**
   * Prefers startForeground(int, Notification) when it was found in onCreate; otherwise flags the
   * service as foreground and posts the notification separately under the same id.
   */
  void startForegroundCompat(int id, Notification notification) {

    if (mStartForeground != null) {
      mStartForegroundArgs[0] = Integer.valueOf(id);
      mStartForegroundArgs[1] = notification;
      invokeMethod(mStartForeground, mStartForegroundArgs);
      return;
    }

    mSetForegroundArgs[0] = Boolean.TRUE;
    invokeMethod(mSetForeground, mSetForegroundArgs);
    mNM.notify(id, notification);
  }

  /**
   * Mirror of startForegroundCompat: stopForeground(true) removes the notification itself, while
   * the fallback cancels the id explicitly before clearing the foreground flag.
   */
  void stopForegroundCompat(int id) {

    if (mStopForeground != null) {
      mStopForegroundArgs[0] = Boolean.TRUE;
      invokeMethod(mStopForeground, mStopForegroundArgs);
      return;
    }

    mNM.cancel(id);
    mSetForegroundArgs[0] = Boolean.FALSE;
    invokeMethod(mSetForeground, mSetForegroundArgs);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Every branch runs on the handler's thread, and any exception stops the service, so a failure
    // in a loop ends playback rather than leaving it half-running.
    try {
      switch (msg.what) {
        case 10:
          // コメント表示位置をずらす
          mCommentShift = msg.arg1 * 100;
          mMessageChatController.allClearMessageData();
          mMessageChatController.setMessageDataChats(getChatsFromLoader());
          break;
        case 2:
          // コメント描画
          if (isPlaying()) {
            // Adds the wall time since the last tick to the position, but only while playing;
            // while paused the clock reference is still reset below, so resuming does not jump
            // forward.
            mCurrentVpos += System.currentTimeMillis() - mStartTime;
            mStartTime = System.currentTimeMillis();
          }
          mMessageView.invalidate();
          mHandler.sendEmptyMessageDelayed(
              2, INTERVAL_DRAW_MESSAGE);
          // Counts the time spent in invalidate and scheduling as well, then resets the reference,
          // so the position follows real time across ticks.
          if (isPlaying()) {
            mCurrentVpos += System.currentTimeMillis() - mStartTime;
          }
          mStartTime = System.currentTimeMillis();
          break;
        case 0:
          // コメント取得完了
          if (mWaitDialog != null) {
            // With a start timer of 3 this shows 3, 2 and 1 one second apart, then falls through
            // to start playback on the fourth message.
            if (mStratTimer > 0) {
              mTextPlayerInfo.setText(String.valueOf(mStratTimer));
              mStratTimer--;
              mHandler.sendEmptyMessageDelayed(0, 1000);
              break;
            }
            try {
              mTextPlayerInfo.setText("");
            } catch (Exception e) {

            } finally {
              mWaitDialog = null;
            }
            // A count of 0, including a loader exception swallowed by getChatsCountFromLoader, is
            // treated as no comments found and stops the service.
            if (getChatsCountFromLoader() > 0) {
              mHandler.sendEmptyMessage(2);

              mStartTime = System.currentTimeMillis();

              setEnabledPlayerController(true);

              // The last vpos is in 10 ms units, so multiplying by 10 gives milliseconds: 12000
              // becomes 120000, a seek bar maximum of 120000 and a label of 02:00.
              int vpos = mMessageChatController.getLastVPos() * 10;
              TextView textPlayTime = (TextView) mContorollerView.findViewById(R.id.label_play_time);
              textPlayTime.setText(getPlayTime(vpos));
              mSeekBar.setMax(vpos);

              startVideo();
              // Starts the 400 ms clock loop; it reschedules itself and keeps running while
              // paused.
              mHandler.sendEmptyMessageDelayed(5, INTERVAL_TIME_UPDATE);
            } else {
              Toast.makeText(this, R.string.message_not_found_comment_data, Toast.LENGTH_LONG).show();
              stopService();
            }
          }
          break;
        case 1:
          // コメント取得エラー
          if (mWaitDialog != null) {
            try {
              mTextPlayerInfo.setText("");
            } catch (Exception e) {

            } finally {
              mWaitDialog = null;
            }
            Toast.makeText(this, R.string.message_fail_comment_server_connect, Toast.LENGTH_LONG).show();
            stopService();
          }
          break;
        case 5:
          // 再生時間の更新と画面回転への追従
          if (mContorollerView.getVisibility() == View.VISIBLE) {
            mSeekBar.setProgress(getCurrentPosition());
            mTextPlayingTime.setText(getPlayTime(getCurrentPosition()));
          }
          Resources resources = getResources();
          Configuration config = resources.getConfiguration();

          // Rotation is detected by polling the configuration each tick, then both windows are
          // resized the same way onCreate sized them.
          if (mOrientation != config.orientation) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            int width = metrics.widthPixels - 2;
            int height = metrics.heightPixels - 2;

            mOrientation = config.orientation;
            if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
              mParams.x = 1;
              mParams.y = 1;
              mParams.width = width;
              mParams.height = height;
            } else {

              mParams.x = 1;
              // In portrait the player is width × 0.5625 tall; position 1 moves it up by one
              // player height and position 3 moves it down by one, e.g. width 1078 gives an offset
              // of 606 px.
              switch (mPlayerPosition) {
                case 1:
                  mParams.y = -(int) (width * 0.5625f);
                  break;
                case 2:
                  mParams.y = -1;
                  break;
                case 3:
                  mParams.y = (int) (width * 0.5625f);
                  break;
                default:
                  mParams.y = -1;
                  break;
              }
              mParams.width = width;
              mParams.height = (int) (width * 0.5625f);
            }
            wm.updateViewLayout(mView, mParams);
            mContorollerParams.x = 1;
            // Keeps the 92 sp bar at the bottom: with scaledDensity 2.0 and height 1918, it is 184
            // px tall at y = 1734.
            mContorollerParams.y = height - (int) (92f * metrics.scaledDensity);
            mContorollerParams.width = width;
            mContorollerParams.height = (int) (92f * metrics.scaledDensity);
            wm.updateViewLayout(mContorollerView, mContorollerParams);
          }
          mHandler.sendEmptyMessageDelayed(5, INTERVAL_TIME_UPDATE);
          break;
        case 4:
          // コントローラを隠す
          mContorollerView.setVisibility(View.INVISIBLE);
          break;
        // Not posted anywhere in this class; it resumes playback for a sender outside it.
        case 3:
          startVideo();
          break;
        case 29:
          // 情報表示のクリア
          mTextPlayerInfo.setText("");
          break;
      }

    } catch (Exception e) {
      e.printStackTrace();
      stopService();
    }
    // Always reports the message as handled, including after an exception.
    return true;
  }

  @Override
  public IBinder onBind(Intent intent) {

    return mBinder;
  }

  @Override
  @SuppressLint("InflateParams")
  public void onCreate() {

    // Each window is added here, and onDestroy removes all three, so the two must be kept in step.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

    LayoutInflater layoutInflater = LayoutInflater.from(this);

    mView = layoutInflater.inflate(R.layout.activity_comment_player, null);
    mContorollerView = layoutInflater.inflate(R.layout.activity_comment_controller, null);
    mOpenControllerView = layoutInflater.inflate(R.layout.activity_open_controller, null);

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // The list preferences are stored as strings and parsed here; a non-numeric value throws and
    // ends onCreate.
    mPlayerPosition = Integer.parseInt(sharedPreferences.getString("player_position", "2"));
    mControllerAutoHide = sharedPreferences.getBoolean("controller_auto_hide", true);
    mStratTimer = Integer.parseInt(sharedPreferences.getString("player_start_timer", "0"));

    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
    int width = metrics.widthPixels - 2;
    int height = metrics.heightPixels - 2;

    Resources resources = getResources();
    Configuration config = resources.getConfiguration();

    mOrientation = config.orientation;
    // Landscape fills the screen inset by 1 px on each side; the comment window is neither
    // focusable nor touchable, so touches reach the app underneath.
    if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
      mParams = new WindowManager.LayoutParams(width, height,
          WindowManager.LayoutParams.TYPE_PHONE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
          PixelFormat.TRANSLUCENT);

      mParams.x = 1;
      mParams.y = 1;
      mParams.width = width;
      mParams.height = height;
      wm.addView(mView, mParams);
    } else {

      // Portrait uses the full width and a height of width × 0.5625, e.g. 1078 px wide gives 606
      // px tall.
      mParams = new WindowManager.LayoutParams(width, (int) (width * 0.5625f),
          WindowManager.LayoutParams.TYPE_PHONE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
          PixelFormat.TRANSLUCENT);

      mParams.x = 1;
      switch (mPlayerPosition) {
        case 1:
          mParams.y = -(int) (width * 0.5625f);
          break;
        case 2:
          mParams.y = -1;
          break;
        case 3:
          mParams.y = (int) (width * 0.5625f);
          break;
        default:
          mParams.y = -1;
          break;
      }
      mParams.width = width;
      mParams.height = (int) (width * 0.5625f);
      wm.addView(mView, mParams);
    }

    // Unlike the comment layer this window takes touches; FLAG_NOT_TOUCH_MODAL lets touches
    // outside it pass through to other windows.
    mContorollerParams = new WindowManager.LayoutParams(width, (int) (92f * metrics.scaledDensity),
        WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);

    mContorollerParams.x = 1;
    mContorollerParams.y = height - (int) (92f * metrics.scaledDensity);
    mContorollerParams.width = width;
    mContorollerParams.height = (int) (92f * metrics.scaledDensity);
    wm.addView(mContorollerView, mContorollerParams);

    // A 90 × 15 sp tab placed at the bottom edge, which shows and hides the controller bar.
    mOpenParams = new WindowManager.LayoutParams((int)(90f * metrics.scaledDensity), (int)(15f * metrics.scaledDensity),
        WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);

    mOpenParams.y = height;
    mOpenParams.width = (int)(90f * metrics.scaledDensity);
    mOpenParams.height = (int)(15f * metrics.scaledDensity);

    wm.addView(mOpenControllerView, mOpenParams);

    // Only ACTION_DOWN toggles; showing the bar also arms the auto-hide timer.
    mOpenControllerView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            if (mContorollerView.getVisibility() == View.VISIBLE) {
              mContorollerView.setVisibility(View.INVISIBLE);
            } else {
              mContorollerView.setVisibility(View.VISIBLE);
              delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            break;
          default:
            break;
        }
        // Returns false, so the event is not consumed.
        return false;
      }
    });

    NgIdRegistry ngIdRegistry = NgIdRegistry.getInstance(this);
    NgWordRegistry ngWordRegistry = NgWordRegistry.getInstance(this);
    NgCommandRegistry ngCommandRegistry = NgCommandRegistry.getInstance(this);

    boolean disableCommand = sharedPreferences.getBoolean(
        "disable_command", false);

    // プレファレンスからコメント描写処理に関する値のセット
    mMessageChatController.setAntiAlias(sharedPreferences.getBoolean(
        "message_antialias", true));
    // コメントの取得件数
    int maxLastRes = Integer.parseInt(sharedPreferences.getString(
        "comment_count", "5000"));

    // コメントの最大表示件数をセット
    mMessageChatController.setMaxDispCount(Integer.parseInt(sharedPreferences.getString(
        "comment_max_disp_count", "30")));
    // フォントサイズ設定
    int fontSizeBig = Integer.parseInt(sharedPreferences.getString(
        "comment_font_size_big", "32"));
    int fontSizeMedium = Integer.parseInt(sharedPreferences.getString(
        "comment_font_size_medium", "24"));
    int fontSizeSmall = Integer.parseInt(sharedPreferences.getString(
        "comment_font_size_small", "16"));
    ComApplication.setFontSizeBig(fontSizeBig);
    ComApplication.setFontSizeMedium(fontSizeMedium);
    ComApplication.setFontSizeSmall(fontSizeSmall);
    // コメント表示時間
    int commentSpeed = sharedPreferences.getInt(
        "comment_speed", 300);
    // The stored speed is raised by 100 before it is handed on, so a stored 300 becomes 400.
    ComApplication.setCommentSpeed(commentSpeed + 100);

    // 共有NGデータの使用
    boolean shareNg = sharedPreferences.getBoolean(
        "share_ng", true);
    int shareNgIdThreshold = Integer.parseInt(sharedPreferences.getString(
        "share_ng_id", "5"));

    int ngWordThreshold = Integer.parseInt(sharedPreferences.getString(
        "share_ng_word", "5"));
    int shareNgLevel = Integer.parseInt(sharedPreferences.getString(
        "share_ng_level", "0"));

    ngIdRegistry.setAutoAdd(sharedPreferences.getBoolean(
        "ng_id_auto_add", false));

    // NGワードの制限文字長
    int ngWordLength = Integer.parseInt(sharedPreferences.getString(
        "ng_word_length", "30"));

    boolean aaOptimisation = sharedPreferences.getBoolean(
        "aa_optimisation", false);
    if (aaOptimisation) {
      String fontPath = "";
      try {

        // The font is used only if this file already exists in the app's private files directory;
        // load errors are printed and the default typeface is kept.
        fontPath = this.getFilesDir().getAbsolutePath() + "/mspgothic.ttf";
        File file = new File(fontPath);
        if (file.exists()) {
          Typeface typeface = Typeface.createFromFile(fontPath);
          if (typeface != null) {
            mMessageChatController.setTypeface(typeface);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // NGワードの末尾AA除外
    boolean ngWordLengthAA = sharedPreferences.getBoolean(
        "ng_word_length_aa", true);
    // プレイヤーのシークリンターバルを取得
    mSeekInterval = Integer.parseInt(sharedPreferences.getString(
        "player_seek_interval", "1"));

    boolean lawnMowersEnable = sharedPreferences.getBoolean(
        "enable_lawn_mowers", false);
    String lawnMowersString = sharedPreferences.getString(
        "lawn_mowers_string", "w");

    mMessageView = (MessageView) mView.findViewById(R.id.message_view);
    mMessageView.setCallback(this);

    mTextPlayingTime = (TextView) mContorollerView.findViewById(R.id.label_playing_time);

    mButtonFromBegin = (ImageButton) mContorollerView.findViewById(R.id.button_from_begin);
    mButtonFromBegin.setOnClickListener(new View.OnClickListener(){

      @Override
      public void onClick(View v) {
        // Resetting the controller's data before seeking clears comments still on screen, so they
        // are laid out again from time 0.
        mSeekVpos = 0;
        mMessageChatController.allClearMessageData();
        mMessageChatController.setMessageDataChats(getChatsFromLoader());
        seekToByVpos(mSeekVpos);

        delayedHide(AUTO_HIDE_DELAY_MILLIS);
      }
    });

    mButtonRew = (ImageButton) mContorollerView.findViewById(R.id.button_rew);
    mButtonRew.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mSeekVpos = getCurrentPosition();
        // Rewind goes back one second more than the interval and is clamped at 0: from 20000 ms
        // with interval 5 it lands at 14000 ms.
        mSeekVpos = mSeekVpos - (mSeekInterval+1) * 1000;
        if (mSeekVpos < 0) {
          mSeekVpos = 0;
        }
        mMessageChatController.allClearMessageData();
        mMessageChatController.setMessageDataChats(getChatsFromLoader());
        seekToByVpos(mSeekVpos);

        delayedHide(AUTO_HIDE_DELAY_MILLIS);
      }
    });

    mButtonPause = (ImageButton) mContorollerView.findViewById(R.id.button_pause);
    mButtonPause.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (isPlaying()) {
          pauseVideo();
        } else {
          startVideo();
        }

        delayedHide(AUTO_HIDE_DELAY_MILLIS);
      }
    });

    mButtonFf = (ImageButton) mContorollerView.findViewById(R.id.button_ff);
    mButtonFf.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mSeekVpos = getCurrentPosition();
        // Fast-forward adds exactly the interval (5 s → +5000 ms) with no upper clamp, and
        // comments already on screen are kept.
        mSeekVpos = mSeekVpos + mSeekInterval * 1000;
        seekToByVpos(mSeekVpos);

        delayedHide(AUTO_HIDE_DELAY_MILLIS);
      }
    });

    mButtonCommentOnOff = (ToggleButton) mContorollerView.findViewById(R.id.button_comment_onoff);
    mButtonCommentOnOff.setChecked(true);
    mButtonCommentOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only sets a flag passed to drawMessage; the draw loop and the clock keep running while
        // comments are hidden.
        mMessageDisable = !isChecked;
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
      }
    });

    mButtonClose = (ImageButton) mContorollerView.findViewById(R.id.button_close);
    if (mButtonClose != null) {
      mButtonClose.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          stopService();
        }
      });
    }

    mMinimize = (ImageButton) mContorollerView.findViewById(R.id.button_minimize);
    if (mMinimize != null) {
      mMinimize.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          mContorollerView.setVisibility(View.INVISIBLE);
        }
      });
    }

    mSeekBar = (SeekBar) mContorollerView.findViewById(R.id.seek_bar);
    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

        // Clears the screen while dragging and cancels a pending hide so the bar stays open during
        // the drag.
        if (mMessageChatController != null) {
          mSeeking = true;

          mMessageChatController.allClearMessageData();
          mMessageView.invalidate();
          mHandler.removeMessages(4);
        }

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        if (mTextPlayerInfo != null) {
          // The value is shown only during a user drag, so the code 5 updates to the bar do not
          // print the time in the info text.
          if (mSeeking) {
            mSeekVpos = seekBar.getProgress();
            mTextPlayerInfo.setText(getPlayTime(mSeekVpos));
          }
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

        if (mMessageChatController != null) {
          mSeekVpos = seekBar.getProgress();
          // Refills the controller that onStartTrackingTouch cleared, then jumps; the info text
          // showing the target time is cleared a second later by code 29.
          mMessageChatController.setMessageDataChats(getChatsFromLoader());
          seekToByVpos(mSeekVpos);

          mHandler.removeMessages(29);
          mHandler.sendEmptyMessageDelayed(29, 1000);

          delayedHide(AUTO_HIDE_DELAY_MILLIS);
          mSeeking = false;
        }
      }
    });

    setEnabledPlayerController(false);

    mTextPlayerInfo = (TextView) mView.findViewById(R.id.player_textview);

    mMessageLoader = new MessageLoader();
    mMessageLoader.setMaxLastRes(maxLastRes);

    mMessageLoader.setNgIdRegistry(ngIdRegistry);
    mMessageLoader.setNgWordRegistry(ngWordRegistry);
    mMessageLoader.setNgCommandRegistry(ngCommandRegistry);
    mMessageLoader.setDisableCommand(disableCommand);
    mMessageLoader.setShareNg(shareNg);
    mMessageLoader.setShareNgIdThreshold(shareNgIdThreshold);
    mMessageLoader.setShareNgWordThreshold(ngWordThreshold);
    mMessageLoader.setShareNgLevel(shareNgLevel);
    // mMessageLoader関連の設定
    mMessageLoader.setMaxLastRes(maxLastRes);
    mMessageLoader.setNgWordLength(ngWordLength);
    mMessageLoader.setNgWordLengthAA(ngWordLengthAA);

    mMessageLoader.setLawnMowersEnable(lawnMowersEnable);
    mMessageLoader.setLawnMowersString(lawnMowersString);
    // コメント取得後のイベントを設定
    mMessageLoader.setEventListener(new MessageLoaderInterface.EventListener() {

      /**
       * コメント取得完了イベント
       */
      @Override
      public void onFinished(MessageLoaderInterface messageLoader) {
        // Hands the loaded chats to the controller, then posts code 0 so the countdown and UI
        // changes run in handleMessage; any exception here is swallowed and code 0 is not posted.
        try {
          mMessageChatController.setMessageDataChats(getChatsFromLoader());
          mHandler.sendEmptyMessage(0);
        } catch (Exception e) {

        }
      }

      /**
       * コメント取得エラーイベント
       */
      @Override
      public void onOccurredError(MessageLoaderInterface messageLoader, String errorMessage) {
        if (mHandler != null) {
          mHandler.sendEmptyMessage(1);
        }
      }
    });
    mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // startForeground and stopForeground are looked up together; if either is missing both are
    // nulled and setForeground is used instead.
    try {
      mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
      mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
    } catch (NoSuchMethodException e) {

      mStartForeground = mStopForeground = null;
      try {
        mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
      } catch (NoSuchMethodException e1) {
        e1.printStackTrace();
      }
    }
  }

  private void stopService() {
    stopSelf();
  }

  @SuppressLint({ "InflateParams", "SdCardPath", "InlinedApi" })
  public void setView(Intent intent) {
    // Null data does nothing: no load starts and the wait text stays unset.
    mPath = intent.getDataString();
    if(mPath != null) {
      setWait(getString(R.string.message_preparing_comment));
      mFile = new File(mPath);
      mFileName = mFile.getName();
      try {

        // Matches two consecutive percent-escapes such as %E3%81; a name that has them is taken as
        // already encoded and left alone.
        String regex = "%[0-9A-Z][0-9A-Z]%[0-9A-Z][0-9A-Z]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(mFileName);
        if (!m.find()) {

          // URLEncoder writes spaces as "+", so they are turned into %20: "my file.xml" becomes
          // "my%20file.xml". String.replace changes every occurrence of the name in the path,
          // including directory parts.
          mPath = mPath.replace(mFileName,
                  URLEncoder.encode(mFileName, "UTF-8").replace("+", "%20"));
          mFileName = URLEncoder.encode(mFileName, "UTF-8").replace("+", "%20");
        }
        mMessageLoader.setUrl(mPath);
        mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_LOCAL);
        mMessageLoader.startLoad();

        delayedHide(AUTO_HIDE_DELAY_MILLIS);

        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFICATION_ACTION);
        registerReceiver(mBroadcastReceiver, filter);

        Notification notification = new Notification(R.drawable.ic_launcher, getText(R.string.app_name), System.currentTimeMillis());

        Intent notificationIntent = new Intent(NOTIFICATION_ACTION);
        // Tapping the notification broadcasts NOTIFICATION_ACTION, which mBroadcastReceiver
        // handles by showing the controller.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 0);
        // Up to Marshmallow the notification is filled in through setLatestEventInfo via
        // reflection; later versions build it with Notification.Builder. Both decode the file name
        // back for display.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
          try {
            Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            deprecatedMethod.invoke(notification, this, getText(R.string.context_menu_play), URLDecoder.decode(mFileName, "UTF-8"), pendingIntent);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          Notification.Builder builder = new Notification.Builder(this)
              .setContentIntent(pendingIntent)
              .setSmallIcon(R.drawable.ic_launcher)
              .setContentTitle(getText(R.string.context_menu_play))
              .setContentText(URLDecoder.decode(mFileName, "UTF-8"));
          notification = builder.build();
        }
        // The same id is passed to stopForegroundCompat in onDestroy.
        startForegroundCompat(40368, notification);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Removing the pending code 4 first restarts the countdown on each interaction instead of
   * stacking hides; nothing happens when auto-hide is turned off.
   */
  private void delayedHide(int delayMillis) {
    if (mControllerAutoHide) {
      mHandler.removeMessages(4);
      mHandler.sendEmptyMessageDelayed(4, delayMillis);
    }
  }

  /**
   * Sets the comment window to the full screen inset by 1 px on each side, whatever the
   * orientation.
   */
  public void setDefaultWindowSize() {
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
    mParams.x = 1;
    mParams.y = 1;
    mParams.width = metrics.widthPixels - 2;
    mParams.height = metrics.heightPixels - 2;
    wm.updateViewLayout(mView, mParams);

    delayedHide(AUTO_HIDE_DELAY_MILLIS);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The first exception skips every later release step in this block, but the finally still
    // leaves the foreground state.
    try {
      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      wm.removeView(mView);
      wm.removeView(mContorollerView);
      wm.removeView(mOpenControllerView);

      if (mMessageLoader != null) {
        mMessageLoader.clearChats();
        mMessageLoader.setEventListener(null);
        mMessageLoader = null;
      }
      if (mMessageChatController != null) {
        mMessageChatController.allClearMessageData();
        mMessageChatController = null;
      }
      if (mMessageView != null) {
        mMessageView.setCallback(null);
        mMessageView = null;
      }
      mHandler.release();
      mHandler = null;

      mView = null;
      mContorollerView = null;
      mOpenControllerView = null;

      unregisterReceiver(mBroadcastReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      stopForegroundCompat(40368);
    }
  }

  private static final String NOTIFICATION_ACTION = "com.dalnonix.commentconverter.PLAYER_NOTIFICATION_ACTION";

  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // Reacts only to the action registered in setView.
      if(intent.getAction().equals(NOTIFICATION_ACTION)) {
        mContorollerView.setVisibility(View.VISIBLE);
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
      }
    }
  };

  /**
   * Only flips the state and the button icon; the draw loop reads mPlaying on its next tick to
   * start advancing the clock.
   */
  protected void startVideo() {
    mPlaying = true;
    mButtonPause.setImageResource(android.R.drawable.ic_media_pause);
  }

  protected void pauseVideo() {
    mPlaying = false;
    mButtonPause.setImageResource(android.R.drawable.ic_media_play);
  }

  /**
   * Milliseconds since the start of the comments, adjusted by seeks.
   */
  protected int getCurrentPosition() {
    return mCurrentVpos;
  }

  protected void seekToByVpos(int vpos) {
    mCurrentVpos = vpos;
  }

  protected boolean isPlaying() {
    return mPlaying;
  }

  public boolean getEnableHardwareAccelerated() {
    return mEnableHardwareAccelerated;
  }

  /**
   * コメントデータの取得
   */
  private Collection<MessageChat> getChatsFromLoader() {
    return mMessageLoader.getChats();
  }

  /**
   * コメントデータ数を取得する
   * @return コメントデータ数
   */
  private int getChatsCountFromLoader() {
    int chatsSize = 0;
    try {
      chatsSize = mMessageLoader.getChatsSize();
    } catch (Exception e) {

    }
    return chatsSize;
  }

  @Override
  public void drawMessageView(MessageView messageView, Canvas canvas) {
    // Called by MessageView when it draws; negative vpos, possible with a negative shift early on,
    // draws nothing.
    int vpos = getVpos();
    if (vpos >= 0) {
      DisplayMetrics metrics = this.getResources().getDisplayMetrics();

      // The height passed on is 25 sp less than the view's, e.g. 50 px at scaledDensity 2.0.
      mMessageChatController.drawMessage(canvas, vpos,
          messageView.getWidth(),
          messageView.getHeight() - (int)(25f * metrics.scaledDensity),
          mMessageDisable);
    }
  }

  protected int getVpos() {
    // Converts milliseconds to 10 ms units and adds the shift: 12345 ms with a shift of 300 gives
    // 1234 + 300 = 1534.
    return getCurrentPosition() / 10 + mCommentShift;
  }

  protected String getPlayTime(int pos) {
    // Minutes are not wrapped at an hour: 125000 ms gives "02:05" and 3725000 ms gives "62:05".
    return  String.format(Locale.getDefault(), "%1$02d", pos/1000/60) + ":" +
            String.format(Locale.getDefault(), "%1$02d", pos/1000%60);
  }

  /**
   * コントローラについて、有効・無効をセット
   */
  private void setEnabledPlayerController(boolean isEnabled) {
    // The comment toggle, close and minimize buttons are not included and stay usable while
    // loading.
    mButtonFromBegin.setEnabled(isEnabled);
    mButtonRew.setEnabled(isEnabled);
    mButtonPause.setEnabled(isEnabled);
    mButtonFf.setEnabled(isEnabled);
    mSeekBar.setEnabled(isEnabled);
  }

  private void setWait(String s) {
    // Only the first call while waiting shows text; later calls are ignored until the flag is
    // cleared.
    if (mWaitDialog == null) {
      mWaitDialog = new Object();
      mTextPlayerInfo.setText(s);
    }
  }
}
