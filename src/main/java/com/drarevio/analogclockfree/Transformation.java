package com.drarevio.analogclockfree;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.LinkedList;

/**
 * This class is used as base class of all objects able to store their position and to render an image
 * Examples: The group of clock, minutehand, hourhand, etc. are Transformation objects.
 * Images are by default rotated around the coordinate origin (0,0).
 * This means if the Image contains more than one clock the clock centers should be at the coordinate origin.
 * By default the top,left corner of the image is at the coordinate origin (0,0).
 * Enabling and Disabling of Transforamtions or Images is done to increase performance as
 * all Transformation objects in mTransformationsDisabled and all disabled Images are skipped 
 */
public class Transformation {

    /*Basic transformations (by translate, rotation,scale) of this object */
    private float              mRotation        = 0.0f;
    /**
     * The array is handed out by getScale, so writes through it change the scale without marking
     * the world matrix dirty.
     */
    private float[]            mScale           = {1.0f,  1.0f};
    /**
     * Handed out by getTranslation; writing into the returned array skips the dirty flag, so call
     * setTranslation instead.
     */
    private float[]            mTranslate       = {0.0f,  0.0f};
    /**
     * Applied before rotation, so it moves the pivot: an image offset by (-50,-50) here rotates
     * around its point (50,50).
     */
    private float[]            mTranslatePreRot = {0.0f,  0.0f};

    /*Combination matrix which contains the basic transformations plus parent transformations (accumulated).*/
    private Matrix             mWorldMat        = new Matrix();
    /*Indicates that the mWorldMat needs to be updated*/
    protected boolean          mWorldMatDirty   = true;

    /*links to the parent object (of which this object is part of)*/
    protected Transformation mParent = null;

    /*list of all enabled transformtions belonging to this object
     * Tranformations need to be explicitly enabled by adding them to mTransformationsEnabled*/
    private LinkedList<Transformation> mTransformationsEnabled  = new LinkedList<Transformation>(); 
    private LinkedList<Transformation> mTransformationsDisabled = new LinkedList<Transformation>();

    /*list of all images beloging to this object.
     * Images whose mEnabled flag is false are skipped when drawing*/
    private LinkedList<Image>   mImages          = new LinkedList<Image>();

    /**
     * A disabled transformation returns at the start of draw, so none of its children or images
     * are drawn.
     */
    private boolean mEnabled = true;

    //Paint can be set to overwrite all alpha values of images belonging to or through the transformation
    public int   mPaintAlphaOverwrite = -1;
    //Paint can be multiplied to all alpha values of images belonging to or through the transformation
    public float mPaintAlphaMul       = 1.0f;

    /**
     * When set, used as the multiply color of a LightingColorFilter; null leaves it at white,
     * which keeps colors unchanged.
     */
    public Integer mPaintColor = null;
    /**
     * When set, used as the add color of the filter; null adds 0.
     */
    public Integer mPaintColorAdd = null;

    public Transformation () {
        // A new object starts with identity values, and its world matrix is computed on its first
        // draw even when the parent reports no change.
        this.mWorldMatDirty = true;
    }

    public void setParent(Transformation parent) {
        this.mParent = parent;
    }

    /**
     * Draw the object on the given canvas using the passed parameters.
     * @param canvas to use for drawing
     * @param paint to use for drawing
     * @param parentWorldMat
     * @param parentWorldMatChanged
     This function is to be called as long as the world matrix need to be considered
     * The world matrix is equal to the parent world matrix + this->mWorldMat
     */
    public void draw (final Canvas canvas, final Paint paint, final Matrix parentWorldMat, boolean parentWorldMatChanged) {
        if (!mEnabled)
            return;
        
        // Children have to rebuild their matrices whenever this level's matrix is rebuilt, even if
        // their own values did not change.
        boolean childrenWorldMatChanged = false;
        if (this.isWorldMatDirty() || parentWorldMatChanged)
            childrenWorldMatChanged = true;

        // if parents worldmat changed or this mat needs to be updated: create new worldmat
        Matrix worldMat = getWorldMat (parentWorldMat, parentWorldMatChanged);

        // The filter stays on the shared paint while children draw, so they inherit it unless they
        // set their own; the previous filter is restored on the way out.
        final ColorFilter filterOriginal = paint.getColorFilter();
        if (mPaintColor != null || mPaintColorAdd != null)
            paint.setColorFilter(
                    new LightingColorFilter(mPaintColor != null ? mPaintColor : 0xFFFFFFFF,
                                            mPaintColorAdd != null ? mPaintColorAdd : 0));

        boolean resetAlpha = false;
        int alphaOriginal  = 0xFF;
        // -1 means no overwrite. With overwrite 200 and multiplier 0.5 the alpha becomes 100;
        // without overwrite the current paint alpha (for example from a parent) is scaled.
        if (mPaintAlphaOverwrite != -1 || mPaintAlphaMul != 1.0f) {
            resetAlpha     = true;
            alphaOriginal  = paint.getAlpha();
            // No clamping is done, so the multiplier should stay within 0..1 to keep the alpha in
            // 0..255.
            final int alpha= (int) ((mPaintAlphaOverwrite != -1 ? mPaintAlphaOverwrite : alphaOriginal) * mPaintAlphaMul);
            paint.setAlpha(alpha);
        }

        //draw belonging transformations
        for (Transformation trans : mTransformationsEnabled)
            trans.draw(canvas, paint, worldMat, childrenWorldMatChanged);

        // draw belonging bitmaps
        for (Image image : mImages) {
            if (!image.mEnabled)
                continue;
            // All images of one transformation share the same world matrix, so they rotate
            // together around the origin.
            canvas.drawBitmap(image.mBitmap, worldMat, paint);
        }

        // Restores the paint so that siblings drawn after this object do not inherit its alpha.
        if (resetAlpha)
            paint.setAlpha(alphaOriginal);

        // Restores the filter so that a parent's own images, drawn after its children, keep its tint.
        if (mPaintColor != null || mPaintColorAdd != null)
            paint.setColorFilter(filterOriginal);
    }
    
    public void setTranslationPreRot (float x, float y) {
        mTranslatePreRot[0] = x;
        mTranslatePreRot[1] = y;
        mWorldMatDirty = true;
    }

    public void setTranslation (float x, float y) {
        mTranslate[0] = x;
        mTranslate[1] = y;
        mWorldMatDirty = true;
    }

    public float[] getTranslation () { return mTranslate; }

    public void setRotation (float rot) {
        mRotation = rot;
        mWorldMatDirty = true;
    }

    public float getRotation () { return mRotation; }

    public void setScale (float x, float y) {
        mScale[0] = x;
        mScale[1] = y;
        mWorldMatDirty = true;
    }

    public float[] getScale () { return mScale; }

    public boolean isWorldMatDirty() { return mWorldMatDirty; }

    /*updates the worldMat with setting it to the input matrix, then 
     * pre-concatenating the matrix representing this translation, rotation and scale.
     * This function is invoked internally after translation, rotation or scale modifications
     */
    private void updateWorldMat (Matrix parentWorldMat) {
        mWorldMat.set(parentWorldMat);

        // The resulting order is pre-translate, rotate, scale, then translate, applied to points
        // before the parent matrix.
        Matrix mat = new Matrix();
        mat.setTranslate(mTranslatePreRot[0], mTranslatePreRot[1]); /*by default no pre-transalte*/

        mat.postRotate(this.mRotation);
        mat.postScale(this.mScale[0], this.mScale[1]);          /*by default no scale*/
        mat.postTranslate(this.mTranslate[0], this.mTranslate[1]);

        // preConcat applies the local matrix first, so points are in local coordinates: world =
        // parent * local.
        mWorldMat.preConcat(mat);
        mWorldMatDirty = false;
    }


    /*returns the world matrix of this transformation.
     * This function is to be called as long as the world matrix need to be considered*/
    public Matrix getWorldMat (Matrix parentWorldMat, boolean parentWorldMatChanged) {

        // The cached matrix is only reused when neither this object nor an ancestor changed since
        // the last draw.
        if (mWorldMatDirty || parentWorldMatChanged)
            updateWorldMat(parentWorldMat);

        return mWorldMat;
    }

    /**
     * Add a Image object for drawing.
     * Images are always put at the top of the hierarchy, meaning they are always drawn after
     * all transformations have been drawn
     * @param image
     */
    public void addImage(Image image) {
        mImages.add(image);
    }

    /**
     * Remove a Image object from drawing.
     * @param image
     */
    public void removeImage(Image image) {
        mImages.remove(image);
    }
    
    /**
     * Removes all Image objects.
     */
    public void removeImages() {
        mImages.clear();
    }

    /**
     * Add a Tranformation object for drawing and transformation handling.
     * Tranfromations can contain further Transformations or Images
     * @param trans
     */
    public void addTransformation( Transformation trans ) {
        trans.setParent(this);
        // The list is picked from the enabled state at insertion; enabling the child later moves
        // it through childEnabled.
        if (trans.isEnabled())
            mTransformationsEnabled.add(trans);
        else
            mTransformationsDisabled.add(trans);
    }

    public void removeTransformation( Transformation trans ) {
        trans.setParent(null);
        // A child is in at most one of the lists, so the disabled list is only searched when the
        // enabled list did not contain it.
        if (!mTransformationsEnabled.remove(trans))
            mTransformationsDisabled.remove(trans);
    }
    
    public void setEnabled(boolean en) {
        // The parent matrix may have changed while this object was skipped, so re-enabling forces
        // a rebuild on the next draw.
        if (en)
            this.mWorldMatDirty = true;
        // The parent is told before mEnabled changes, so isEnabled on the child still returns the
        // old state during childEnabled.
        if (mParent != null)
            mParent.childEnabled(this, en);
        mEnabled = en;
    }
    
    /**
     * This function is called by the child transformation which has changed it's
     * enabled state. The default implementation moves a child that was added disabled into the
     * enabled list, so that it is drawn.
     * 
     * @param transformation the transformation whose enable state changed
     * @param en new enable state
     */
    public void childEnabled(Transformation transformation, boolean en) {
        if (en && mTransformationsDisabled.remove(transformation))
            mTransformationsEnabled.add(transformation);
    }
    
    public boolean isEnabled () { return mEnabled; }
}
