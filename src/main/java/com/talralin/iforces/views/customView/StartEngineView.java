/*
 * Draws a hold-to-start button as a 13-frame animation and posts "REMOTE_START" once the last
 * frame is reached. Frames 1–5 are decoded in the constructor. Frames 6–13 are written to a disk
 * cache by a background thread and read back into hua each time start runs. A press inside the
 * bitmap starts a worker thread that moves animIndex forward every 57 ms while the finger is held,
 * and backward after release or drift. The worker stops at either end. onDraw paints whatever
 * frame the worker last chose, and the view's size is fixed to that of the first frame.
 */
package com.talralin.iforces.views.customView;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.talralin.iforces.R;
import com.talralin.iforces.data.SingleMessageEvent;
import com.talralin.iforces.utility.ImageLoader;

import org.greenrobot.eventbus.EventBus;

public class StartEngineView extends AppCompatImageView {

    private final String TAG = StartEngineView.class.getSimpleName();

    public static final int HANG_TIME = 3000;
    /**
     * Delay in milliseconds between animation steps.
     */
    private static final long REFRESH_DURATION = 57L;
    private static final int NPIC = 13;
    private static final int FIMG = 5;
    /**
     * Drawable names are this prefix plus a 1-based number, so hua[0] holds start_engine_button_1
     * and hua[12] holds start_engine_button_13.
     */
    private static final String ANIM_FILENAME = "start_engine_button_";

    private ImageLoader mImageLoader;

    private int bgIndex = 0;                    // 无实际考虑，背景个数定义为数组目前在应用开发中为一个背景图片,还未进行编码
    private int animIndex = 0;                  // 动画所得索引  --》start_engine_button_"animIndex+1"
    private boolean mIsCircling = false;           // 动画运行标志

    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;

    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    private float oriDis = 1f;

    private PointF curPoint = new PointF();
    private int width;
    private int height;

    /**
     * Distance in pixels a held finger may move from its down point before the animation reverses.
     */
    public static final int TOLERANCE_DISTANCE = 30;

    /**
     * True only during the hold on the last frame; it blocks new starts from ACTION_DOWN until the
     * reset.
     */
    private boolean isStarted = false;
    /**
     * Direction flag read by the worker: true steps forward, false steps back.
     */
    private boolean isStarting = false;
    private boolean isFlipping = false;

    private long mAliveTime;                                    // 用于测试

    /* Paint实例 */
    private final Paint mPaint = new Paint();

    private Bitmap[] bitmapBg = new Bitmap[2];

    /*下面数值自定义动画图片的个数以及图片名要有相同规则*/
    private Bitmap hua[] = new Bitmap[NPIC];
    private long mCircleTime;
    private int countdown;


    public StartEngineView(Context context) {
        this(context, null);
    }

    public StartEngineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartEngineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initBitmap();  // 用于初始页


    }

    /**
     * width and height come from frame 1, so this must run before measuring and before touch
     * bounds are checked. The background thread scales frames 6–13 to that size for the disk
     * cache, and the first failure ends the loop.
     */
    private void initBitmap() {

        for (int i = 1; i <= FIMG; i++) {
            int imgId = getResources().getIdentifier(ANIM_FILENAME+i,
                    "drawable",
                    getContext().getPackageName()
            );
            hua[i-1] = getBitmapFromResource(getResources(), imgId);
        }
        //取Bitmap宽，高
        width = hua[0].getWidth();
        height = hua[0].getHeight();

        // 其余图片在后台线程中写入磁盘缓存
        new Thread(new Runnable() {
            @Override
            public void run() {
                  mImageLoader = ImageLoader.build(getContext());

                    for (int i=6; i<=NPIC; i++) {
                        try {
                            Drawable drawable = ResourcesCompat.getDrawable(getResources(), getResources().getIdentifier(ANIM_FILENAME+ i,
                                    "drawable",
                                    getContext().getPackageName()), null);

                            mImageLoader.loadBitmapFromDrawable(drawable, width, height, ANIM_FILENAME+ i);
                        } catch (Exception e) {
                            Log.e(TAG, "loadBitmapFromDrawable failed." + e);
                            break;
                        }
                    }
            }
        }).start();

    }

    /**
     * Fills hua[5..12] under the names written by initBitmap; after the first exception the later
     * slots stay null, and the worker will not step onto a null frame.
     */
    private void loadBitmapFromDiskCache() {

        for (int i=6; i<=NPIC; i++) {
            try {

                hua[i-1] = mImageLoader.loadBitmapFromDiskCache(ANIM_FILENAME+ i, width, height);
            } catch (Exception e) {
                Log.e(TAG, "loadBitmapFromDiskCache failed." + e);
                break;
            }
        }

    }

    private Bitmap getBitmapFromResource(Resources res, int resId) {//res 可以说是这个图片所在应用程序的资源对象。而 resId 就是要找的图片资源的ID。
        final BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeResource(res, resId, options);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animIndex < hua.length && animIndex >= 0) {

            try {
                canvas.drawBitmap(hua[animIndex], 0, 0, mPaint);
            } catch (Exception e) {
                Log.wtf(TAG, "Cannot Draw =" + e);
            }
        } else {
            Log.wtf(TAG, "animIndex: " + animIndex);
            canvas.drawBitmap(hua[0], 0, 0, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();

        Log.d(TAG, "x: "+ x + " y: " + y);

        // Only touches strictly inside the first frame's bounds are handled; anything outside
        // reverses the animation the same way a release does.
        if (x > 0 && y > 0 && x < width && y < height) {
// 下面放置不同动作动作后处理：

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // 手指按下屏幕
                case MotionEvent.ACTION_DOWN:
                    Log.i(TAG, "ACTION DOWN!");

                    if(!isStarted){
                        isStarting = true;

                        // A worker is started only if none is running, so pressing again while the
                        // animation unwinds just turns it forward again.
                        if (!mIsCircling)
                            start();
                    }


                    startPoint.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:   // 触摸，按下屏幕
                    Log.i(TAG, "ACTION POINTER DOWN!");
                    oriDis = distance(event);           // 测试距离事件
                    // A second finger more than 10 px away switches to ZOOM, which only logs and
                    // never reverses the animation.
                    if (oriDis > 10f) {
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.i(TAG, "ACTION MOVE!");

                    mAliveTime=0;
                    if(mode == DRAG){
                        Log.d(TAG, "DRAG!");

                        curPoint.set(event.getX(), event.getY());

                        float dis = distance(startPoint, curPoint);
                        Log.d(TAG, "dis" + dis);

                        // For example, a press at (50,50) that moves to (50,85) is 35 px away,
                        // which is over 30, so the animation reverses even though the finger is
                        // still down.
                        if(dis > TOLERANCE_DISTANCE) {
                            pointerUp();
                        }
                    }else if (mode == ZOOM) {
                        Log.d(TAG, "ZOOM!");
                    }
                    break;
                // There is no break, so ACTION_UP falls through and is cleared the same way as
                // ACTION_POINTER_UP.
                case MotionEvent.ACTION_UP:
                    Log.i(TAG, "ACTION UP!");
                case MotionEvent.ACTION_POINTER_UP:     // 抬起非主导指针
                    Log.i(TAG, "ACTION POINTER UP!");
                    
                    isStarting = false;

                    mode = NONE;
                    break;
            }

        } else {
            pointerUp();
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Starts two threads: one reloads frames 6–13 from the disk cache, the other steps the
     * animation. The stepper waits at frame 5 until frame 6 has arrived.
     */
    public synchronized void start() {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadBitmapFromDiskCache();

                }
            }).start();

        Log.d(TAG, "start");
        mIsCircling = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // mCircleTime and mAliveTime each gain 57 per step; a MOVE event resets
                // mAliveTime.
                mCircleTime = 0;
                while (mIsCircling) {
                    // Android中跟UI有关的变量修改最好放在各自UI所在Thread处理，也是Android的Handler和Looper的本质特点

                    Log.d(TAG, "anim:" + animIndex);
                    Log.d(TAG, "mAliveTime: " + mAliveTime);

                    int tmpIndex;
                    if(isStarting){
                        tmpIndex = animIndex+1;
                    }else {
                        tmpIndex = animIndex-1;
                    }

                    // avoid out of range -1  & crash
                    if(tmpIndex >= 0 && tmpIndex < hua.length && hua[tmpIndex] != null) {
                        animIndex = tmpIndex;
                    }

                    Log.d(TAG, "animIndex: " + animIndex);

                        // The step is applied before this check, so the first forward step from
                        // frame 0 reaches 1 and does not stop at once. stop only clears the flag,
                        // so this iteration still finishes, including the hold and the redraw.
                        if(animIndex >= hua.length -1 || animIndex <= 0){
                            stop();
                        }

                    // At the last frame the sound plays and REMOTE_START is posted. The last frame
                    // then stays for HANG_TIME (3000 ms) before the index resets to 0.
                    if(animIndex >= hua.length -1){
                        isStarted = true;

                        // A new player is created for each completed start and frees itself when
                        // playback ends.
                        MediaPlayer mp=MediaPlayer.create(getContext(),R.raw.voice_2);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();

                        sendCommand();

                        try {
                            Thread.sleep(HANG_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Clearing isStarted here lets ACTION_DOWN start the animation again.
                        animIndex=0;
                        isStarted = false;
                    }

                    isFlipping = true;

                    // Safe to call from this worker thread because both invalidate variants post
                    // the redraw to the UI thread.
                    invalidateWrap();

                    mCircleTime += REFRESH_DURATION;
                    mAliveTime += REFRESH_DURATION;
                    try {

                        Thread.sleep(REFRESH_DURATION);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 释放内存, unless a new press has started another run and its frames
                synchronized (StartEngineView.this) {
                    // start is synchronized on this same object, so a new press cannot set
                    // mIsCircling between this check and the clearing. Slots 5–12 (frames 6–13)
                    // are freed and reloaded on the next start.
                    if (!mIsCircling) {
                        for(int i = FIMG; i < hua.length; i++){
                            hua[i] = null;
                        }
                    }
                }
                System.gc();

            }
        }).start();
    }

    /**
     * Posting from the main looper means EventBus subscribers that run on the posting thread run
     * on the main thread.
     */
    private void sendCommand() {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new SingleMessageEvent("REMOTE_START"));
            }
        });
    }


    /**
     * Ends the worker loop once its current iteration is done; the frame stays where it is.
     */
    public void stop() {
        mIsCircling = false;
        mCircleTime = 0;
        invalidateWrap();

    }

    /**
     * Does not stop the worker: it steps back to frame 0 and then stops itself.
     */
    public void pointerUp(){
        isStarting = false;     // 立刻停止旋转动作

        mode = NONE;
    }

    public boolean isCircling() {
        return mIsCircling;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void invalidateWrap() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation();
        } else {
            postInvalidate();
        }
    }

    /**
     * The measure specs are ignored, so the view is always exactly the size of the first frame.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY uses the spec size, AT_MOST caps wantSize at it, and UNSPECIFIED uses wantSize; each
     * result is then raised to minSize. For example, AT_MOST 200 with wantSize 300 and minSize 50
     * gives 200.
     */
    public static int measureSize(int measureSpec, int wantSize, int minSize) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        int result;
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = wantSize;
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return Math.max(result, minSize);
    }

    /**
     * Needs at least two pointers; it is only called on ACTION_POINTER_DOWN, when a second pointer
     * exists.
     */
    private float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private PointF middle(MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }

    private float distance(PointF p1, PointF p2) {
        float x = p1.x - p2.x;
        float y = p1.y - p2.y;
        return (float) Math.sqrt(x * x + y * y);
    }
}
