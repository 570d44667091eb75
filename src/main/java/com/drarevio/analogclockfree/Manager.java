/*
 * Builds and drives an analog clock scene on Android: a background picture, a clock group of
 * layered parts and a move marker shown only in preview are attached to the scene passed in. Each
 * clock part is a Transformation that holds bitmaps decoded from one of four resource sizes,
 * chosen in onSurfaceChanged from the smaller surface side times the zoom, then scaled to the
 * exact size. The set* methods choose which artwork a part uses and reload it at once. update is
 * meant to run once per frame: it turns the hands from the current time, swaps the date tiles when
 * the day changes, and applies hide, unhide and background requests left in public fields.
 */
package com.drarevio.analogclockfree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Calendar;
import java.util.Date;

/**
 * One instance manages one scene; the static start time below is shared by every instance in the
 * process.
 */
public class Manager {
    // index into the resource arrays: 0 = 1024, 1 = 512, 2 = 256, 3 = 128 base size
    int mScaleVersion = 0;

    // size
    private float mZoom = 0.5f;

    /**
     * Starts true so the first update passes updateClock as true to the second and minute hands;
     * update clears it after every call, so setting it requests one forced pass.
     */
    public boolean mForceUpdate = true;

    /**
     * Requests consumed by the next update: mHide disables the whole clock group and mUnhide
     * enables it, each flag reset once applied. If both are set before one update, hide runs first
     * and unhide wins.
     */
    public boolean mHide = false;
    public boolean mUnhide = false;

    /**
     * When true, loadMove fills mTMove; otherwise that part stays empty.
     */
    private boolean mIsPreview = false;

    /**
     * Factor from the chosen resource set to the wanted clock size, dim / mBaseSize. Together with
     * mBaseSize it gives mBitmapScaling * mBaseSize == dim, the on-screen size that the date tile
     * offsets and hand shadow offsets scale with.
     */
    private float mBitmapScaling = 1;
    /**
     * Nominal size of the resource set picked by mScaleVersion: 1024, 512, 256 or 128.
     */
    private float mBaseSize = 1024.0f;

    /**
     * Static, so one call to resetStartTime restarts the 12-hour display window for every Manager
     * at once.
     */
    static long mStartTimeInMs = 0;

    /**
     * Defaults used until onSurfaceChanged stores real values; setZoom and setOffset read them, so
     * calling those first works against 240 by 480.
     */
    private int mSurfaceWidth = 240;
    private int mSurfaceHeight = 480;

    /**
     * Handoff for a new background: set mNewBmpBackground, then mResetBackground; the next update
     * swaps it in and clears the flag. A null bitmap leaves the background empty.
     */
    public Bitmap mNewBmpBackground = null;
    public boolean mResetBackground = false;

    private Resources mResources;

    /**
     * Scene root supplied by the caller; the background, clock and move transformations are
     * attached to it once, in the constructor.
     */
    Transformation mScene = null;

    /**
     * Parent of every clock part, so its translation (setOffset) moves the whole clock and its
     * enabled state (mHide, mUnhide) shows or hides all parts together.
     */
    Transformation mTClock = new Transformation();

    // Resources
    int [] border3d = {R.raw.border3d, R.raw.border3d_2, R.raw.border3d_4, R.raw.border3d_8};
    /**
     * Each array holds one artwork at the four sizes, indexed by mScaleVersion. Drawable entries
     * are decoded with decodeResource, while R.raw entries such as border3d go through
     * ResourceManager.getResource and decodeByteArray.
     */
    int [] borderflat = {R.drawable.borderflat, R.drawable.borderflat_2, R.drawable.borderflat_4, R.drawable.borderflat_8};
    int [] clockface = {R.drawable.clockface, R.drawable.clockface_2, R.drawable.clockface_4, R.drawable.clockface_8};
    int [] clockfacemetal = {R.drawable.clockfacemetal, R.drawable.clockfacemetal_2, R.drawable.clockfacemetal_4, R.drawable.clockfacemetal_8};

    /**
     * Tiles for days 1 to 31; loadDay picks dayN for mDayId N-1. They are declared out of numeric
     * order, but each array is named by its day.
     */
    int [] day1 = {R.drawable.day1, R.drawable.day1_2, R.drawable.day1_4, R.drawable.day1_8};
    int [] day10 = {R.drawable.day10, R.drawable.day10_2, R.drawable.day10_4, R.drawable.day10_8};
    int [] day11 = {R.drawable.day11, R.drawable.day11_2, R.drawable.day11_4, R.drawable.day11_8};
    int [] day12 = {R.drawable.day12, R.drawable.day12_2, R.drawable.day12_4, R.drawable.day12_8};
    int [] day13 = {R.drawable.day13, R.drawable.day13_2, R.drawable.day13_4, R.drawable.day13_8};
    int [] day14 = {R.drawable.day14, R.drawable.day14_2, R.drawable.day14_4, R.drawable.day14_8};
    int [] day15 = {R.drawable.day15, R.drawable.day15_2, R.drawable.day15_4, R.drawable.day15_8};
    int [] day16 = {R.drawable.day16, R.drawable.day16_2, R.drawable.day16_4, R.drawable.day16_8};
    int [] day17 = {R.drawable.day17, R.drawable.day17_2, R.drawable.day17_4, R.drawable.day17_8};
    int [] day18 = {R.drawable.day18, R.drawable.day18_2, R.drawable.day18_4, R.drawable.day18_8};
    int [] day19 = {R.drawable.day19, R.drawable.day19_2, R.drawable.day19_4, R.drawable.day19_8};
    int [] day2 = {R.drawable.day2, R.drawable.day2_2, R.drawable.day2_4, R.drawable.day2_8};
    int [] day20 = {R.drawable.day20, R.drawable.day20_2, R.drawable.day20_4, R.drawable.day20_8};
    int [] day21 = {R.drawable.day21, R.drawable.day21_2, R.drawable.day21_4, R.drawable.day21_8};
    int [] day22 = {R.drawable.day22, R.drawable.day22_2, R.drawable.day22_4, R.drawable.day22_8};
    int [] day23 = {R.drawable.day23, R.drawable.day23_2, R.drawable.day23_4, R.drawable.day23_8};
    int [] day24 = {R.drawable.day24, R.drawable.day24_2, R.drawable.day24_4, R.drawable.day24_8};
    int [] day25 = {R.drawable.day25, R.drawable.day25_2, R.drawable.day25_4, R.drawable.day25_8};
    int [] day26 = {R.drawable.day26, R.drawable.day26_2, R.drawable.day26_4, R.drawable.day26_8};
    int [] day27 = {R.drawable.day27, R.drawable.day27_2, R.drawable.day27_4, R.drawable.day27_8};
    int [] day28 = {R.drawable.day28, R.drawable.day28_2, R.drawable.day28_4, R.drawable.day28_8};
    int [] day29 = {R.drawable.day29, R.drawable.day29_2, R.drawable.day29_4, R.drawable.day29_8};
    int [] day3 = {R.drawable.day3, R.drawable.day3_2, R.drawable.day3_4, R.drawable.day3_8};
    int [] day30 = {R.drawable.day30, R.drawable.day30_2, R.drawable.day30_4, R.drawable.day30_8};
    int [] day31 = {R.drawable.day31, R.drawable.day31_2, R.drawable.day31_4, R.drawable.day31_8};
    int [] day4 = {R.drawable.day4, R.drawable.day4_2, R.drawable.day4_4, R.drawable.day4_8};
    int [] day5 = {R.drawable.day5, R.drawable.day5_2, R.drawable.day5_4, R.drawable.day5_8};
    int [] day6 = {R.drawable.day6, R.drawable.day6_2, R.drawable.day6_4, R.drawable.day6_8};
    int [] day7 = {R.drawable.day7, R.drawable.day7_2, R.drawable.day7_4, R.drawable.day7_8};
    int [] day8 = {R.drawable.day8, R.drawable.day8_2, R.drawable.day8_4, R.drawable.day8_8};
    int [] day9 = {R.drawable.day9, R.drawable.day9_2, R.drawable.day9_4, R.drawable.day9_8};

    /**
     * fr, together with mo, sa, su, th, tu and wd below, are the weekday tiles that loadWeekDay
     * picks for mWeekDayId 0 to 6, Monday first.
     */
    int [] fr = {R.drawable.fr, R.drawable.fr_2, R.drawable.fr_4, R.drawable.fr_8};

    int [] glass = {R.drawable.glass, R.drawable.glass_2, R.drawable.glass_4, R.drawable.glass_8};

    /**
     * Hour hand styles for mHourHandId 0 to 3 in the order rectthin, rectthick, triangle,
     * filigran.
     */
    int [] hourhandfiligran = {R.drawable.hourhandfiligran, R.drawable.hourhandfiligran_2, R.drawable.hourhandfiligran_4, R.drawable.hourhandfiligran_8};
    int [] hourhandrectthick = {R.drawable.hourhandrectthick, R.drawable.hourhandrectthick_2, R.drawable.hourhandrectthick_4, R.drawable.hourhandrectthick_8};
    int [] hourhandrectthin = {R.drawable.hourhandrectthin, R.drawable.hourhandrectthin_2, R.drawable.hourhandrectthin_4, R.drawable.hourhandrectthin_8};
    int [] hourhandtriangle = {R.drawable.hourhandtriangle, R.drawable.hourhandtriangle_2, R.drawable.hourhandtriangle_4, R.drawable.hourhandtriangle_8};

    int [] minutehandfiligran = {R.drawable.minutehandfiligran, R.drawable.minutehandfiligran_2, R.drawable.minutehandfiligran_4, R.drawable.minutehandfiligran_8};
    int [] minutehandrectthick = {R.drawable.minutehandrectthick, R.drawable.minutehandrectthick_2, R.drawable.minutehandrectthick_4, R.drawable.minutehandrectthick_8};
    int [] minutehandrectthin = {R.drawable.minutehandrectthin, R.drawable.minutehandrectthin_2, R.drawable.minutehandrectthin_4, R.drawable.minutehandrectthin_8};
    /**
     * Shared by the minute hand (mMinuteHandId 2) and the second hand (mSecondHandId 2).
     */
    int [] minutesecondhandtriangle = {R.drawable.minutesecondhandtriangle, R.drawable.minutesecondhandtriangle_2, R.drawable.minutesecondhandtriangle_4, R.drawable.minutesecondhandtriangle_8};

    int [] mo = {R.drawable.mo, R.drawable.mo_2, R.drawable.mo_4, R.drawable.mo_8};

    /**
     * quad is the background drawn under each date digit and quadshadow the layer added over it,
     * for both date tiles.
     */
    int [] quad = {R.drawable.quad, R.drawable.quad_2, R.drawable.quad_4, R.drawable.quad_8};
    int [] quadshadow = {R.drawable.quadshadow, R.drawable.quadshadow_2, R.drawable.quadshadow_4, R.drawable.quadshadow_8};

    int [] sa = {R.drawable.sa, R.drawable.sa_2, R.drawable.sa_4, R.drawable.sa_8};
    /**
     * Raw dial styles for loadScale, used for mScaleId 0 to 5 in the order scalering,
     * scaleringlow, scaledot, scaledotlow, scalestroke, scalestrokelow.
     */
    int [] scaledot = {R.raw.scaledot, R.raw.scaledot_2, R.raw.scaledot_4, R.raw.scaledot_8};
    int [] scaledotlow = {R.raw.scaledotlow,R.raw.scaledotlow_2, R.raw.scaledotlow_4, R.raw.scaledotlow_8};
    /**
     * Number fonts for loadScaleNumber: scalefont1 to scalefont6 serve mScaleNumberId 0 to 5.
     */
    int [] scalefont1 = {R.raw.scalefont1, R.raw.scalefont1_2, R.raw.scalefont1_4, R.raw.scalefont1_8};
    int [] scalefont2 = {R.raw.scalefont2, R.raw.scalefont2_2, R.raw.scalefont2_4, R.raw.scalefont2_8};
    int [] scalefont3 = {R.raw.scalefont3, R.raw.scalefont3_2,  R.raw.scalefont3_4, R.raw.scalefont3_8};
    int [] scalefont4 = {R.raw.scalefont4,  R.raw.scalefont4_2, R.raw.scalefont4_4, R.raw.scalefont4_8};
    int [] scalefont5 = {R.raw.scalefont5, R.raw.scalefont5_2, R.raw.scalefont5_4, R.raw.scalefont5_8};
    int [] scalefont6 = {R.raw.scalefont6, R.raw.scalefont6_2, R.raw.scalefont6_4, R.raw.scalefont6_8};
    int [] scalering = {R.raw.scalering, R.raw.scalering_2, R.raw.scalering_4, R.raw.scalering_8};
    int [] scaleringlow = {R.raw.scaleringlow, R.raw.scaleringlow_2, R.raw.scaleringlow_4, R.raw.scaleringlow_8};
    int [] scalestroke = {R.raw.scalestroke, R.raw.scalestroke_2, R.raw.scalestroke_4, R.raw.scalestroke_8};
    int [] scalestrokelow = {R.raw.scalestrokelow, R.raw.scalestrokelow_2, R.raw.scalestrokelow_4, R.raw.scalestrokelow_8};

    /**
     * secondhandrect serves both mSecondHandId 0 and 3 in loadSecondHand; secondhandtrain serves
     * 1.
     */
    int [] secondhandrect = {R.drawable.secondhandrect, R.drawable.secondhandrect_2, R.drawable.secondhandrect_4, R.drawable.secondhandrect_8};
    int [] secondhandtrain = {R.drawable.secondhandtrain, R.drawable.secondhandtrain_2, R.drawable.secondhandtrain_4, R.drawable.secondhandtrain_8};
    int [] shadow = {R.raw.shadow, R.raw.shadow_2, R.raw.shadow_4, R.raw.shadow_8};

    int [] su = {R.drawable.su, R.drawable.su_2, R.drawable.su_4, R.drawable.su_8};

    int [] th = {R.drawable.th, R.drawable.th_2, R.drawable.th_4, R.drawable.th_8};
    int [] tu = {R.drawable.tu, R.drawable.tu_2, R.drawable.tu_4, R.drawable.tu_8};

    int [] wd = {R.drawable.wd, R.drawable.wd_2, R.drawable.wd_4, R.drawable.wd_8};

    /**
     * Raw image loaded only when mIsPreview is set, into mTMove, which sits outside mTClock.
     */
    int [] move = {R.raw.move, R.raw.move_2, R.raw.move_4, R.raw.move_8};

    /**
     * Time of the last date check; starting at 0 makes the first update check at once.
     */
    long mDateUpdateTimestamp = 0;

    // clock parts
    Transformation mTMove = new Transformation();
    /**
     * One transformation per clock layer; the load methods below fill them and the constructor
     * makes each a child of mTClock.
     */
    Transformation mTBorder = new Transformation();
    Transformation mTClockFace = new Transformation();
    Transformation mTWeekDay = new Transformation();
    Transformation mTDay = new Transformation();
    Transformation mTScaleNumber = new Transformation();
    Transformation mTScale = new Transformation();

    /**
     * Created in the constructor around the hand transformations below; update drives all three on
     * each call.
     */
    SecondHand mSecondHand = null;
    MinuteHand mMinuteHand = null;
    HourHand mHourHand = null;

    /**
     * Each hand and its shadow share one Image, loaded by the matching load method; the shadow
     * differs only in alpha and offset.
     */
    private Transformation mTHourHand = new Transformation();
    private Transformation mTHourHandShadow = new Transformation();
    private Transformation mTMinuteHand = new Transformation();
    private Transformation mTMinuteHandShadow = new Transformation();
    private Transformation mTSecondHand = new Transformation();
    private Transformation mTSecondHandShadow = new Transformation();
    /**
     * Full-clock shadow and glass layers, loaded at every reload and toggled by enableShadow and
     * enableReflection.
     */
    Transformation mTShadow = new Transformation();
    Transformation mTReflection = new Transformation();

    // Ground parts
    Transformation mGroundTrans = new Transformation();

    /**
     * Selected artwork per part. Each is -1 until its setter runs; a load method given an id with
     * no branch removes the part's images and loads nothing, so the part stays blank.
     */
    int mBorderId = -1;
    int mClockFaceId = -1;
    /**
     * mDayId is day of month minus one (0 to 30) and mWeekDayId runs from 0 for Monday to 6 for
     * Sunday; update compares against them so tiles reload only on change.
     */
    int mDayId = -1;
    int mWeekDayId = -1;
    int mScaleNumberId = -1;
    int mScaleId = -1;

    int mHourHandId = -1;
    int mMinuteHandId = -1;
    int mSecondHandId = -1;

    /**
     * Current background Image and bitmap, kept so update can remove the old Image when a new
     * bitmap is swapped in.
     */
    private Image mImgBackground  = null;
    private Bitmap  mBmpBackground = null;
    /**
     * Only the values 0, 90, 180 and 270 change the background transform; the field is read on the
     * next surface change or background swap, not when it is written.
     */
    public int mBackgroundOrientation = 0;
    private Transformation mTBackground = null;

    float angleInRad = 0;

    /**
     * Builds the fixed tree: background first, then the clock group, then the move marker, all
     * under scene. No part ids are set yet and no surface size is known, so apart from the move
     * marker no clock images are loaded here; onSurfaceChanged or the setters load them.
     */
    public Manager(Transformation scene, Resources resources,boolean isPreview) {
        mScene = scene;

        mResources = resources;

        mIsPreview = isPreview;

        // background on far away
        mTBackground = new Transformation();
        mTBackground.mPaintAlphaOverwrite = 255;
        // The built-in greenhouse picture is the first background; if it fails to decode,
        // mTBackground is still attached but holds no image.
        byte [] bf = ResourceManager.getResource(resources, R.raw.greenhouse) ;
        mBmpBackground = BitmapFactory.decodeByteArray(bf, 0, bf.length);

        if ( mBmpBackground != null ) {
            mImgBackground = new Image(mBmpBackground);
            mTBackground.addImage(mImgBackground);
        }
        mScene.addTransformation(mTBackground);

        // Children are kept in this order: frame, face, date tiles, dial, numbers, the three hand
        // shadows, the three hands, then the full shadow and glass layers; every hand shadow comes
        // before every hand.
        mTClock.addTransformation(mTBorder);
        mTClock.addTransformation(mTClockFace);
        mTClock.addTransformation(mTDay);
        mTClock.addTransformation(mTWeekDay);
        mTClock.addTransformation(mTScale);
        mTClock.addTransformation(mTScaleNumber);
        mTClock.addTransformation(mTHourHandShadow);
        mTClock.addTransformation(mTMinuteHandShadow);
        mTClock.addTransformation(mTSecondHandShadow);
        mTClock.addTransformation(mTHourHand);
        mTClock.addTransformation(mTMinuteHand);
        mTClock.addTransformation(mTSecondHand);
        mTClock.addTransformation(mTShadow);
        mTClock.addTransformation(mTReflection);

        // Each wrapper gets both its hand and its shadow transformation, so one rotation call
        // turns the pair.
        mHourHand = new HourHand(mTHourHand, mTHourHandShadow);
        mMinuteHand = new MinuteHand(mTMinuteHand, mTMinuteHandShadow);
        mSecondHand = new SecondHand(mTSecondHand, mTSecondHandShadow);

        mScene.addTransformation(mTClock);

        mScene.addTransformation(mTMove);

        // Runs before any onSurfaceChanged, so in preview the move image is first decoded from the
        // 1024 set at scaling 1.
        loadMove();

        // Starts the 12-hour window at construction time.
        resetStartTime();
    }

    /**
     * Static: resets mStartTimeInMs for all instances; calling it lets hands and date tiles update
     * again once the window has run out.
     */
    static public void resetStartTime() {
        mStartTimeInMs = System.currentTimeMillis();
    }

    /**
     * Per-frame step. Hands and date tiles change only while less than 12 hours have passed since
     * mStartTimeInMs; after that they stay frozen, while hide, unhide and background requests are
     * still handled in the same call.
     */
    public long update(boolean force) {
        long currentTime = System.currentTimeMillis();

        // One Date built from currentTime is shared by all three hands so they read the same
        // instant; getHours, getMinutes and getSeconds report it in the default time zone.
        Date currentDate = new Date (currentTime);
        long updateInMs = currentTime + 100; // default 10 fps

        boolean updateClock = mForceUpdate;

        // Display is limited to 12 hours (43200000 ms) since the last start time reset.
        if( currentTime - mStartTimeInMs < 43200000L ) {
            // The second hand returns a delay hint in ms (100), which is added to currentTime for
            // the next wanted update time.
            long timerHintMs = mSecondHand.update(currentDate, currentTime, updateClock );
            updateInMs = currentTime + timerHintMs;

            mMinuteHand.update(currentDate, currentTime, updateClock );

            // The hour hand takes no force flag; it sets its angle on every call because the angle
            // also depends on the minute.
            mHourHand.update(currentDate, currentTime  );

            // Date day
            if ((currentTime - mDateUpdateTimestamp > 1000) ||
                    (currentTime - mDateUpdateTimestamp < 0 ))  // time change ?
            {
                // Calendar.getInstance reads the clock again, in the default time zone and locale,
                // separately from currentTime.
                Calendar localCalendar = Calendar.getInstance();
                int weekdayId = 0;
                // Maps Calendar's Sunday-first numbering to 0 = Monday through 6 = Sunday, the
                // case order in loadWeekDay. Example: a Wednesday gives 2, which loads wd.
                switch(localCalendar.get(Calendar.DAY_OF_WEEK))
                {
                    case Calendar.SUNDAY:
                        weekdayId = 6;
                        break;

                    case Calendar.MONDAY:
                        weekdayId = 0;
                        break;

                    case Calendar.TUESDAY:
                        weekdayId = 1;
                        break;

                    case Calendar.WEDNESDAY:
                        weekdayId = 2;
                        break;

                    case Calendar.THURSDAY:
                        weekdayId = 3;
                        break;

                    case Calendar.FRIDAY:
                        weekdayId = 4;
                        break;

                    case Calendar.SATURDAY:
                        weekdayId = 5;
                        break;
                }
                // Reloads the weekday tile only when the day changes, so its bitmaps are decoded
                // once a day rather than once a second.
                if( weekdayId != mWeekDayId )
                {
                    mWeekDayId = weekdayId;
                    loadWeekDay();
                }

                // Example: the 15th gives dayId 15, stored as 14, and loadDay then picks day15.
                int dayId = localCalendar.get(Calendar.DAY_OF_MONTH);
                if( mDayId != dayId - 1)
                {
                    mDayId = dayId-1;  // days are indexed 0-30 and returned value 1-31
                    loadDay();
                }

                // Stamped only after a check, so the next check waits another second from here.
                mDateUpdateTimestamp = currentTime;
            }
        }

        // Cleared whether or not the 12-hour window is open, so a forced pass requested after the
        // window has closed is dropped.
        mForceUpdate = false;

        // handle simple hide/unhide
        if( mHide )
        {
            // Disabling the parent hides every part at once; no images are removed, so unhiding
            // needs no reload.
            mTClock.setEnabled(false);
            mHide = false;

            updateInMs = currentTime+16;
        }

        if( mUnhide )
        {
            mTClock.setEnabled(true);
            mUnhide = false;

            updateInMs = currentTime+16;
        }

        // handle bitmap background change
        if( mResetBackground ) {
            // The old Image is removed only if a bitmap was shown, a new Image is added only for a
            // non-null bitmap, and the new bitmap then becomes current and is refitted with the
            // present orientation.
            if (mBmpBackground != null)
                mTBackground.removeImage(mImgBackground);

            if (mNewBmpBackground != null) {
                mImgBackground = new Image(mNewBmpBackground);
                mTBackground.addImage(mImgBackground);
            }

            mBmpBackground = mNewBmpBackground;
            mResetBackground = false;

           backgroundToSurface();
        }

        return 1;
    }

    /**
     * Picks the resource set and scaling for a clock whose on-screen size is dim = smaller side
     * times mZoom, reloads every part, then refits the background. Example: 1080 by 1920 at zoom
     * 0.5 gives dim 540, which is under 716 but not under 358, so set 1 (512) with mBitmapScaling
     * 540 / 512, about 1.055.
     */
    public void onSurfaceChanged(int width, int height) {
        // set up
        float dim = 0;
        if( width < height)
            dim = width;
        else
            dim = height;

        dim *= mZoom;

        // With these steps the scaling stays between about 0.7 and 1.4 for the 256 and 512 sets;
        // below 180 the 128 set is used at up to about 1.4 and may shrink further, and from 716 on
        // the 1024 set is used at 0.7 and above.
        if (dim < 180) {
            mScaleVersion = 3;
            mBaseSize = 128.0f;
        }
        else if (dim < 358) {
            mScaleVersion = 2;
            mBaseSize = 256.0f;
         }
        else if (dim < 716) {
            mScaleVersion = 1;
            mBaseSize = 512.0f;
        }
        else {
            mScaleVersion = 0;
            mBaseSize = 1024.0f;
        }
        mBitmapScaling = dim/mBaseSize;

        // The reload runs before the new surface size is stored; the load methods read only the
        // scale fields, and only the background fit below uses the surface size.
        reloadBitmaps();

        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // Refits the background to the new surface.
        backgroundToSurface();
    }

    /**
     * Replaces the frame image: id 0 decodes the raw 3D frame from bytes, id 1 the flat drawable,
     * and other ids leave the border empty. The scaled bitmap is shifted by half its size so that
     * it is centred on the group's origin; a 1024 px frame at scaling 0.5 becomes 512 px shifted
     * by -256, -256.
     */
    private void loadBorder() {
        Bitmap resourceImage = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled = false keeps the decoded bitmap at its pixel size whatever the screen density,
        // so mBitmapScaling is the only resize; every load method below uses the same option.
        options.inScaled = false;

        mTBorder.removeImages();
        if( mBorderId == 0 )
        {
            byte [] bf =
                    ResourceManager.getResource(mResources, border3d[mScaleVersion]);
            resourceImage = BitmapFactory.decodeByteArray(bf, 0, bf.length,options);
        } else if( mBorderId == 1 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources,
                    borderflat[mScaleVersion],options);
        }

        if( resourceImage != null ) {
            // The (int) casts truncate: 1024 times 1.055 is 1080.3, which becomes 1080.
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            mTBorder.addImage( new Image(zoomedImage));
            mTBorder.setTranslation(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

            // The scaled copy is used from here on, so the decoded source can be released, unless
            // createScaledBitmap handed back the source itself because the scaling is 1.
            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Same steps as loadBorder for the face: id 0 the plain face, id 1 the metal one, both decoded
     * from drawables; other ids leave it empty.
     */
    private void loadClockFace() {
        Bitmap resourceImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        mTClockFace.removeImages();

        if( mClockFaceId == 0 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources,
                    clockface[mScaleVersion],options);
        } else if( mClockFaceId == 1 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources,
                    clockfacemetal[mScaleVersion],options);
        }

        if( resourceImage != null ) {
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            mTClockFace.addImage( new Image(zoomedImage));
            mTClockFace.setTranslation(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Only in preview. mTMove is a direct child of the scene, not of mTClock, so setOffset and
     * hiding neither move nor hide it.
     */
    private void loadMove() {
        if( mIsPreview ) {
            Bitmap resourceImage = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            mTMove.removeImages();

            byte[] bf = ResourceManager.getResource(mResources, move[mScaleVersion]);
            if (bf != null) {
                resourceImage = BitmapFactory.decodeByteArray(bf, 0, bf.length, options);

                Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                        (int) (resourceImage.getWidth() * mBitmapScaling),
                        (int) (resourceImage.getHeight() * mBitmapScaling), true);

                mTMove.addImage(new Image(zoomedImage));
                mTMove.setTranslation(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

                if (zoomedImage != resourceImage)
                    resourceImage.recycle();
            }
        }
    }

    /**
     * Builds the day-of-month tile from three layers added in order: the quad background, the
     * digit for mDayId, then quadshadow. mDayId 0 to 30 selects day1 to day31; any other value,
     * including the initial -1, leaves the tile empty.
     */
    private void loadDay() {
        Bitmap resourceImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        mTDay.removeImages();

        switch(mDayId)
        {
            case 0:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day1[mScaleVersion], options);
                break;

            case 1:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day2[mScaleVersion], options);
                break;

            case 2:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day3[mScaleVersion], options);
                break;

            case 3:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day4[mScaleVersion], options);
                break;

            case 4:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day5[mScaleVersion], options);
                break;

            case 5:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day6[mScaleVersion], options);
                break;

            case 6:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day7[mScaleVersion], options);
                break;

            case 7:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day8[mScaleVersion], options);
                break;

            case 8:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day9[mScaleVersion], options);
                break;

            case 9:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day10[mScaleVersion], options);
                break;

            case 10:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day11[mScaleVersion], options);
                break;

            case 11:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day12[mScaleVersion], options);
                break;

            case 12:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day13[mScaleVersion], options);
                break;

            case 13:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day14[mScaleVersion], options);
                break;

            case 14:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day15[mScaleVersion], options);
                break;

            case 15:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day16[mScaleVersion], options);
                break;

            case 16:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day17[mScaleVersion], options);
                break;

            case 17:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day18[mScaleVersion], options);
                break;

            case 18:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day19[mScaleVersion], options);
                break;

            case 19:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day20[mScaleVersion], options);
                break;

            case 20:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day21[mScaleVersion], options);
                break;

            case 21:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day22[mScaleVersion], options);
                break;

            case 22:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day23[mScaleVersion], options);
                break;

            case 23:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day24[mScaleVersion], options);
                break;

            case 24:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day25[mScaleVersion], options);
                break;

            case 25:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day26[mScaleVersion], options);
                break;

            case 26:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day27[mScaleVersion], options);
                break;

            case 27:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day28[mScaleVersion], options);
                break;

            case 28:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day29[mScaleVersion], options);
                break;

            case 29:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day30[mScaleVersion], options);
                break;

            case 30:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        day31[mScaleVersion], options);
                break;
        } // switch

        if( resourceImage != null ) {
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);
            // The digit Image is built first but added second, so in the part's list it sits
            // between background and shadow.
            Image imgDay = new Image(zoomedImage);

            resourceImage = BitmapFactory.decodeResource(mResources,
                    quad[mScaleVersion],options);
            zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            // add background
            mTDay.addImage( new Image(zoomedImage));

            // add digit
            mTDay.addImage(imgDay);

            resourceImage = BitmapFactory.decodeResource(mResources,
                    quadshadow[mScaleVersion],options);
            zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            // add shadow
            mTDay.addImage( new Image(zoomedImage));

            // The tile is centred on quadshadow's size and shifted by +150 times dim / 1024 on x,
            // since mBitmapScaling times mBaseSize equals dim. Example: dim 540 gives about 79.1
            // px, the same share of the clock at every resource size.
            mTDay.setTranslation(-zoomedImage.getWidth() / 2.0f + 150.0f*mBitmapScaling*mBaseSize/1024.0f, -zoomedImage.getHeight() / 2.0f);

            // no need for the bitmap which is in the image
            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Same three-layer tile as loadDay for the weekday: mWeekDayId 0 to 6 picks mo, tu, wd, th,
     * fr, sa, su; other values leave the tile empty.
     */
    private void loadWeekDay() {
        Bitmap resourceImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        mTWeekDay.removeImages();
        switch(mWeekDayId)
        {
            case 0:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        mo[mScaleVersion], options);
                break;

            case 1:
                resourceImage = BitmapFactory.decodeResource(mResources,
                        tu[mScaleVersion], options);
                break;

            case 2:
                resourceImage = BitmapFactory.decodeResource(mResources, wd[mScaleVersion],
                        options);
                break;

            case 3:
                resourceImage = BitmapFactory.decodeResource(mResources, th[mScaleVersion],
                        options);
                break;

            case 4:
                resourceImage = BitmapFactory.decodeResource(mResources, fr[mScaleVersion],
                        options);
                break;

            case 5:
                resourceImage = BitmapFactory.decodeResource(mResources, sa[mScaleVersion],
                        options);
                break;

            case 6:
                resourceImage = BitmapFactory.decodeResource(mResources, su[mScaleVersion],
                        options);
                break;
        } // switch

        if( resourceImage != null ) {
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);
            Image imgDay = new Image(zoomedImage);

            resourceImage = BitmapFactory.decodeResource(mResources,
                    quad[mScaleVersion], options);
            zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            // add background
            mTWeekDay.addImage( new Image(zoomedImage));

            // add digit
            mTWeekDay.addImage(imgDay);

            resourceImage = BitmapFactory.decodeResource(mResources,
                    quadshadow[mScaleVersion], options);
            zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            // add background shadow
            mTWeekDay.addImage( new Image(zoomedImage));

            // Shifted by -150 times dim / 1024 on x, the mirror of the day tile's offset, so the
            // two tiles sit on opposite sides of the centre.
            mTWeekDay.setTranslation(-zoomedImage.getWidth() / 2.0f - 150.0f*mBitmapScaling*mBaseSize/1024.0f, -zoomedImage.getHeight() / 2.0f);

            // no need for the bitmap which is in the image
            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Reads the raw bytes of the font picked by mScaleNumberId 0 to 5; with no match bf stays null
     * and the numbers stay empty.
     */
    private void loadScaleNumber() {
        byte [] bf = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        mTScaleNumber.removeImages();
        if( mScaleNumberId == 0 )
        {
            bf = ResourceManager.getResource(mResources, scalefont1[mScaleVersion]) ;

        } else if( mScaleNumberId == 1 )
        {
            bf = ResourceManager.getResource(mResources, scalefont2[mScaleVersion]) ;
        } else if( mScaleNumberId == 2 )
        {
            bf = ResourceManager.getResource(mResources, scalefont3[mScaleVersion]) ;
        } else if( mScaleNumberId == 3 )
        {
            bf = ResourceManager.getResource(mResources, scalefont4[mScaleVersion]) ;
        } else if( mScaleNumberId == 4 )
        {
            bf = ResourceManager.getResource(mResources, scalefont5[mScaleVersion]) ;
        } else if( mScaleNumberId == 5 )
        {
            bf = ResourceManager.getResource(mResources, scalefont6[mScaleVersion]);
        }

        if( bf != null ) {
            Bitmap resourceImage = BitmapFactory.decodeByteArray(bf, 0, bf.length, options);
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            mTScaleNumber.addImage( new Image(zoomedImage));
            mTScaleNumber.setTranslation(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

            // no need for the bitmap which is in the image
            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Same steps as loadScaleNumber for the dial marks, picked by mScaleId 0 to 5; with no match
     * the dial stays empty.
     */
    private void loadScale() {
        byte [] bf = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        mTScale.removeImages();
        if( mScaleId == 0 )
        {
            bf = ResourceManager.getResource(mResources, scalering[mScaleVersion]);
        } else if( mScaleId == 1 )
        {
            bf = ResourceManager.getResource(mResources, scaleringlow[mScaleVersion]);
        } else if( mScaleId == 2 )
        {
            bf = ResourceManager.getResource(mResources, scaledot[mScaleVersion]);
        } else if( mScaleId == 3 )
        {
            bf = ResourceManager.getResource(mResources, scaledotlow[mScaleVersion]);
        } else if( mScaleId == 4 )
        {
            bf = ResourceManager.getResource(mResources, scalestroke[mScaleVersion]);
        } else if( mScaleId == 5 )
        {
            bf = ResourceManager.getResource(mResources, scalestrokelow[mScaleVersion]);
        }

        if( bf != null ) {

            Bitmap resourceImage = BitmapFactory.decodeByteArray(bf, 0, bf.length,options);
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            mTScale.addImage( new Image(zoomedImage));
            mTScale.setTranslation(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

            // no need for the bitmap which is in the image
            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Decodes one hand bitmap and puts the same Image into both the hand and its shadow, so only
     * one scaled bitmap is held for the pair. Other ids leave both empty.
     */
    private void loadHourHand() {
        Bitmap resourceImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        mTHourHand.removeImages();
        mTHourHandShadow.removeImages();

        if( mHourHandId == 0 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources,
                    hourhandrectthin[mScaleVersion],options);
        } else if( mHourHandId == 1 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources,
                    hourhandrectthick[mScaleVersion],options);
        } else if( mHourHandId == 2 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources,
                    hourhandtriangle[mScaleVersion],options);
        } else if( mHourHandId == 3 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources,
                    hourhandfiligran[mScaleVersion],options);
        }

        if( resourceImage != null ) {
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);
            Image imageArrow = new Image(zoomedImage);

            mTHourHand.addImage(imageArrow);
            // The shift by half the bitmap is applied before rotation, so the hand turns about the
            // bitmap's centre.
            mTHourHand.setTranslationPreRot(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

            mTHourHandShadow.addImage(imageArrow);
            // The shadow copy is drawn with its alpha multiplied by 0.3.
            mTHourHandShadow.mPaintAlphaMul = 0.3f;
            mTHourHandShadow.setTranslationPreRot(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);
            // This translation is set apart from the pre-rotation one, offsetting the shadow by 12
            // times dim / 1024 on both axes; dim 540 gives about 6.3 px.
            mTHourHandShadow.setTranslation(mBitmapScaling*12.0f*mBaseSize/1024.0f, mBitmapScaling*12.0f*mBaseSize/1024.0f);
            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Same steps as loadHourHand for the minute hand: ids 0 to 3 choose rectthin, rectthick, the
     * triangle shared with the second hand, and filigran.
     */
    private void loadMinuteHand() {
        Bitmap resourceImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        mTMinuteHand.removeImages();
        mTMinuteHandShadow.removeImages();

        if( mMinuteHandId == 0 ) {
            resourceImage = BitmapFactory.decodeResource(mResources, minutehandrectthin[mScaleVersion], options);
        }
        else if( mMinuteHandId == 1 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources, minutehandrectthick[mScaleVersion], options);
        }
        else if( mMinuteHandId == 2 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources, minutesecondhandtriangle[mScaleVersion], options);
        }
        else if( mMinuteHandId == 3 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources, minutehandfiligran[mScaleVersion], options);
        }

        if( resourceImage != null ) {
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);
            Image imageArrow = new Image(zoomedImage);

            mTMinuteHand.addImage(imageArrow);
            mTMinuteHand.setTranslationPreRot(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

            mTMinuteHandShadow.addImage(imageArrow);
            mTMinuteHandShadow.mPaintAlphaMul = 0.3f;
            mTMinuteHandShadow.setTranslationPreRot(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);
            mTMinuteHandShadow.setTranslation(mBitmapScaling*12.0f*mBaseSize/1024.0f, mBitmapScaling*12.0f*mBaseSize/1024.0f);

            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Same steps as loadHourHand for the second hand: id 0 and id 3 choose the rect artwork, id 1
     * the train, id 2 the triangle.
     */
    private void loadSecondHand() {
        Bitmap resourceImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        mTSecondHand.removeImages();
        mTSecondHandShadow.removeImages();

        if( mSecondHandId == 0 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources, secondhandrect[mScaleVersion], options);
        } else if( mSecondHandId == 1 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources, secondhandtrain[mScaleVersion], options);
        } else if( mSecondHandId == 2 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources, minutesecondhandtriangle[mScaleVersion], options);
        } else if( mSecondHandId == 3 )
        {
            resourceImage = BitmapFactory.decodeResource(mResources, secondhandrect[mScaleVersion], options);
        }

        if( resourceImage != null ) {
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);
            Image imageArrow = new Image(zoomedImage);

            mTSecondHand.addImage(imageArrow);
            mTSecondHand.setTranslationPreRot(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

            mTSecondHandShadow.addImage(imageArrow);
            mTSecondHandShadow.mPaintAlphaMul = 0.3f;
            mTSecondHandShadow.setTranslationPreRot(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);
            mTSecondHandShadow.setTranslation(mBitmapScaling*12.0f*mBaseSize/1024.0f, mBitmapScaling*12.0f*mBaseSize/1024.0f);

            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Loads the single full-clock shadow for the current size whatever its enabled state, so
     * enableShadow can switch it back on without a reload.
     */
    private void loadShadow() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        mTShadow.removeImages();

        byte [] bf =
                ResourceManager.getResource(mResources, shadow[mScaleVersion]);
        Bitmap resourceImage = BitmapFactory.decodeByteArray(bf,0,bf.length,options);

        if( resourceImage != null ) {
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            mTShadow.addImage( new Image(zoomedImage));
            mTShadow.setTranslation(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Loads the glass layer for the current size whatever its enabled state, the same way as
     * loadShadow.
     */
    private void loadReflection() {
        Bitmap resourceImage = null;

        mTReflection.removeImages();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        resourceImage = BitmapFactory.decodeResource(mResources, glass[mScaleVersion], options);

        if( resourceImage != null ) {
            Bitmap zoomedImage = Bitmap.createScaledBitmap(resourceImage,
                    (int) (resourceImage.getWidth() * mBitmapScaling),
                    (int) (resourceImage.getHeight() * mBitmapScaling), true);

            mTReflection.addImage( new Image(zoomedImage));
            mTReflection.setTranslation(-zoomedImage.getWidth() / 2.0f, -zoomedImage.getHeight() / 2.0f);

            if (zoomedImage != resourceImage)
                resourceImage.recycle();
        }
    }

    /**
     * Drops the images of the parts listed, then asks the VM to collect with System.gc, which is
     * only a hint. Used before a full reload and when a zoom change runs out of memory.
     */
    public void freeBitmaps() {
        mTBorder.removeImages();
        mTClockFace.removeImages();
        mTDay.removeImages();
        mTWeekDay.removeImages();
        mTScaleNumber.removeImages();
        mTHourHand.removeImages();
        mTMinuteHand.removeImages();
        mTSecondHand.removeImages();
        mTShadow.removeImages();
        mTReflection.removeImages();
        mTMove.removeImages();

        System.gc();
    }

    public void reloadBitmaps() {
        // The old images are dropped before the new ones are decoded.
        freeBitmaps();

        // Rebuilds every part from the current ids, mScaleVersion and mBitmapScaling. The date
        // tiles reload from the stored mDayId and mWeekDayId, so they show the right day at the
        // new size without waiting for the next date check.
        loadBorder();
        loadClockFace();
        loadDay();
        loadWeekDay();
        loadScaleNumber();
        loadScale();
        loadHourHand();
        loadMinuteHand();
        loadSecondHand();
        loadShadow();
        loadReflection();
        loadMove();
    }

    /**
     * Fits the background to cover the surface: the larger of the two ratios surface / bitmap is
     * used for both axes, so one side fills exactly and the other overflows. Example: a 1000 by
     * 1000 picture on 1080 by 1920 gives ratios 1.08 and 1.92, so 1.92 and a 1920 by 1920 picture
     * cut off at the sides. Does nothing without a bitmap.
     */
    private void backgroundToSurface() {
        if (mBmpBackground != null) {
            int sign = 1;
            float w = mBmpBackground.getWidth();
            float h = mBmpBackground.getHeight();

            // At 90 and 270 the picture lies on its side, so its width and height are swapped
            // before being compared with the surface.
            if(mBackgroundOrientation == 90)
            {
                w = mBmpBackground.getHeight();
                h = mBmpBackground.getWidth();
            }
            else if(mBackgroundOrientation == 180) {
                // 180 uses a negative scale on both axes instead of a rotation, which turns the
                // picture half way round; the translation sign flips with it.
                sign = -1;
                w = mBmpBackground.getWidth();
                h = mBmpBackground.getHeight();
            }
            else if(mBackgroundOrientation == 270)
            {
                w = mBmpBackground.getHeight();
                h = mBmpBackground.getWidth();
            }

            float wsx = mSurfaceWidth / w;
            float wsy = mSurfaceHeight / h;

            float wsMax = 0;
            if (wsx > wsy)
                wsMax = wsx;
            else
                wsMax = wsy;

            // Values other than 0, 90, 180 and 270 match no branch, so the background keeps its
            // previous transform.
            if (mBackgroundOrientation == 0 || mBackgroundOrientation == 180) {
                mTBackground.setRotation(0);
                mTBackground.setTranslation(-sign * wsMax * w / 2, -sign * wsMax * h / 2);
                mTBackground.setScale(sign * wsMax, sign * wsMax);
            } else if (mBackgroundOrientation == 90) {
                mTBackground.setRotation(mBackgroundOrientation);
                mTBackground.setScale(wsMax, wsMax);
                mTBackground.setTranslation(wsMax * w / 2, -wsMax * h / 2);
            } else if (mBackgroundOrientation == 270) {
                mTBackground.setRotation(mBackgroundOrientation);
                mTBackground.setScale(wsMax, wsMax);
                mTBackground.setTranslation(-wsMax * w / 2, wsMax * h / 2);
            }
        }
    }

    /**
     * Each setter stores the id and reloads that part at once at the current size; before the
     * first onSurfaceChanged that size is the 1024 set at scaling 1.
     */
    public void setBorderId(int id) {
        mBorderId = id;
        loadBorder();
    }

    public void setClockFaceId(int id) {
        mClockFaceId = id;
        loadClockFace();
    }

    /**
     * Sets the day tile directly (0 to 30); the next date check in update replaces it if it
     * differs from the calendar day.
     */
    public void setDayId(int id) {
        mDayId = id;
        loadDay();
    }

    /**
     * Sets the weekday tile directly (0 to 6); like setDayId, the next date check restores the
     * calendar weekday if it differs.
     */
    public void setWeekDayId(int id) {
        mWeekDayId = id;
        loadWeekDay();
    }

    public void setScaleNumberId(int id) {
        mScaleNumberId = id;
        loadScaleNumber();
    }

    public void setScaleId(int id) {
        mScaleId = id;
        loadScale();
    }

    public void setHourHandId(int id) {
        mHourHandId = id;
        loadHourHand();
    }

    public void setMinuteHandId(int id) {
        mMinuteHandId = id;
        loadMinuteHand();
    }

    public void setSecondHandId(int id) {
        mSecondHandId = id;
        loadSecondHand();
    }

    /**
     * Toggles only the full-clock shadow layer; the hand shadows are separate transformations and
     * stay as they are.
     */
    public void enableShadow(boolean en) {
        mTShadow.setEnabled(en);
    }

    public void enableReflection(boolean en) {
        mTReflection.setEnabled(en);
    }

    /**
     * The value, null included, goes into the face transformation's paint field and takes effect
     * without reloading any bitmap.
     */
    public void setClockFaceColor(Integer color) {
        mTClockFace.mPaintColorAdd = color;
    }

    /**
     * Colors the hand's own transformation only; its shadow is a separate transformation and keeps
     * its paint.
     */
    public void setHourHandColor(Integer color) {
        mHourHand.mTransformation.mPaintColorAdd = color;
    }

    public void setMinuteHandColor(Integer color) {
        mMinuteHand.mTransformation.mPaintColorAdd = color;
    }

    public void setSecondHandColor(Integer color) {
        mSecondHand.mTransformation.mPaintColorAdd = color;
    }

    public void setScaleColor(Integer color) {
        mTScale.mPaintColorAdd = color;
    }

    public void setScaleNumberColor(Integer color) {
        mTScaleNumber.mPaintColorAdd = color;
    }

    public void enableDayOfWeek(boolean en) {
        mTWeekDay.setEnabled(en);
    }

    public void enableDayOfMonth(boolean en) {
        mTDay.setEnabled(en);
    }

    /**
     * zoom is in tenths: 5 gives 0.5 and 10 gives 1.0. All parts are rebuilt for the new size; if
     * that runs out of memory, everything is freed, rebuilt at 0.1, and false is returned.
     */
    public boolean setZoom(int zoom) {
        mZoom = zoom / 10.0f;

        // try to set the zoom and clean if fails
        boolean noError = true;
        try
        {
            onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
        }
        catch(OutOfMemoryError e)
        {
            // Freeing first drops whatever the failed reload had already loaded before the smaller
            // retry.
            freeBitmaps();
            // 0.1 is the fallback size; on 1080 by 1920 it gives dim 108, the 128 set at about
            // 0.84.
            mZoom = 0.1f;
            onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);

            noError = false;
        }
        return noError;
    }

    /**
     * Moves the whole clock group; with forceInScreen each axis is clamped to half the surface
     * size either way. Example: on 1080 by 1920, an offset of (700, -50) becomes (540, -50).
     */
    public void setOffset(float offsetX, float offsetY, boolean forceInScreen) {
        if (forceInScreen) {
            if (offsetX > mSurfaceWidth / 2.0)
                offsetX = (float) mSurfaceWidth / 2;
            if (offsetX < -mSurfaceWidth / 2.0)
                offsetX = (float) -mSurfaceWidth / 2;
            if (offsetY > mSurfaceHeight / 2.0)
                offsetY = (float) mSurfaceHeight / 2;
            if (offsetY < -mSurfaceHeight / 2.0)
                offsetY = (float) -mSurfaceHeight / 2;
        }

        mTClock.setTranslation(offsetX, offsetY);
    }

    public float[] getOffset() {
        // Reads back the clock group's translation, the same one setOffset writes.
        return mTClock.getTranslation();
    }

    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    //-----------------------------------------------------------------------------------
    // inner class, hour hand.
    class HourHand {
        /**
         * Hour as last set, 0 to 23 from Date.getHours.
         */
        int mHour = 0;
        int mMinute = 0;
        Transformation mTransformation = null;
        Transformation mTransformationShadow = null;

        public HourHand(Transformation transformation, Transformation transformationShadow) {
            mTransformation = transformation;
            mTransformationShadow = transformationShadow;
        }

        public int getHour() {
            return mHour;
        }

        public int getMinute() {
            return mMinute;
        }

        /**
         * 30 per hour plus 0.5 per minute, so 3:30 gives 90 + 15 = 105. The hour runs 0 to 23, so
         * afternoon angles are 360 higher: 15:30 gives 465.
         */
        public void setHourAndMinute(int hour, int minute) {
            mHour = hour;
            float angle = ((hour*180.0f/6.0f) + (minute*180.0f/360.0f));

            mTransformation.setRotation(angle);
            mTransformationShadow.setRotation(angle);
        }

        /**
         * Applies the angle on every call; unlike the other hands it does not skip an unchanged
         * value.
         */
        public void update(Date currentDate, long currentTimeInMs ) {

            setHourAndMinute(currentDate.getHours(), currentDate.getMinutes());
        }
    }

    class MinuteHand {
        /**
         * Starts at 0, so the first update calls setMinute only if the current minute is not 0.
         */
        int mMinute = 0;
        Transformation mTransformation = null;
        Transformation mTransformationShadow = null;

        public MinuteHand(Transformation transformation, Transformation transformationShadow) {
            mTransformation = transformation;
            mTransformationShadow = transformationShadow;
        }

        public int getMinute() {
            return mMinute;
        }

        /**
         * 6 per minute in whole numbers, so 45 gives 270; the integer product is exact because 180
         * / 30 divides evenly.
         */
        public void setMinute(int minute) {
            mMinute = minute;
            float angle = minute*180/30;
            mTransformation.setRotation(angle);
            mTransformationShadow.setRotation(angle);
        }

        /**
         * Turns the hand only when the minute changes, so it jumps once a minute rather than
         * sweeping.
         */
        public void update(Date currentDate, long currentTimeInMs, boolean updateClock)
        {
            if (getMinute() != currentDate.getMinutes()) {
                setMinute(currentDate.getMinutes());
            }
        }
    }

    // inner class, second hand.
    class SecondHand {
        int mSecond = 0;

        boolean mIsMoving = false;
        Transformation mTransformation = null;
        Transformation mTransformationShadow = null;

        public SecondHand(Transformation transformation, Transformation transformationShadow) {
            mTransformation = transformation;
            mTransformationShadow = transformationShadow;
        }

        public int getSecond() {
            return mSecond;
        }

        /**
         * 6 per second: 15 gives 90 and 59 gives 354, so the hand steps once a second.
         */
        public void setSecond(int second) {
            mSecond = second;

            mTransformation.setRotation(second*180/30);
            mTransformationShadow.setRotation(second*180/30);
        }

        /**
         * Steps only on a new second and returns the fixed 100 ms hint that update adds to
         * currentTime.
         */
        public long update(Date currentDate, long currentTimeInMs, boolean updateClock)
        {
            if (getSecond() != currentDate.getSeconds()) {
                setSecond(currentDate.getSeconds());
            }

            return 100;
        }
    }
}
