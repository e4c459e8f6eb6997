/*
 * Renders a dragged view's snapshot stretched over a 2x2 vertex mesh whose vertices are tied by
 * spring constraints and stepped by a PhysicsBox. One corner is pinned and placed on the target
 * rectangle each frame, while the others trail behind through the physics, so the image wobbles as
 * it moves. start sets the mesh up once. Each draw moves the pinned corner, steps the physics by
 * the elapsed seconds and draws the snapshot plus an optional badge overlay. Alpha, scale, tint
 * and badge change through sendCommand.
 */
package com.sonyericsson.movablepanes.graphics.mesh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.sonyericsson.movablepanes.animation.Renderer;
import com.sonyericsson.movablepanes.util.MathUtil;
import com.sonyericsson.movablepanes.util.RectPool;
import com.sonyericsson.movablepanes.util.Recyclable;
import com.sonyericsson.movablepanes.util.SpringDynamics;
import com.sonyericsson.movablepanes.util.ViewSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle the rendering and animating of a mesh.
 */
public class MeshRenderer implements Renderer, Recyclable {

    /**
     * Used for both the snapshot and the badge draw, so the alpha and color filter set on it apply
     * to both.
     */
    private final Paint mPaintBitmapMesh = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * moveTo maps vertex indices to corners: 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right.
     */
    private final Mesh mMesh = new Mesh(2, 2);

    private final float[] mMeshVertexArray = new float[mMesh.getWidth() * mMesh.getHeight() * 2];

    private final List<Constraint> mConstraints;

    private final PhysicsBox mPhysicsBox;

    private long mAnimTime;

    // The view's current rectangle, i.e. position and size at the current state of the animation.
    private Rect mCurrentRect;

    /**
     * Its position becomes the paint alpha, clamped to 0..255 when drawing.
     */
    private final SpringDynamics mAlpha;

    private final SpringDynamics mDynamicsLeft;
    private final SpringDynamics mDynamicsTop;

    /**
     * Multiplies the rectangle size handed to the corner constraints; pickup sets 1.2.
     */
    private float mScaleFactor;

    /**
     * -1 means no vertex is pinned; moveTo then pins one on the next draw.
     */
    private int mClosestVertexIndex;

    /**
     * Once true, later start calls are ignored, so later drags keep the existing mesh and pinned
     * vertex.
     */
    private boolean mStarted;

    // Optional badge icon overlaid on top of the current bitmap mesh
    private Bitmap mBadgeIcon;
    private int mBadgeOffsetX;
    private int mBadgeOffsetY;
    /**
     * Badge drawn onto a transparent bitmap the size of the snapshot, so it can be warped by the
     * same mesh.
     */
    private Bitmap mBadgeOverlayBitmap;


    /**
     * Constructor.
     */
    public MeshRenderer() {

        mCurrentRect = new Rect();

        mAlpha = new SpringDynamics();
        mAlpha.setSpring(100f, 0.75f);

        mConstraints = MeshUtils.createConstraintListForMesh(mMesh, 750f);

        // The physics box works on the mesh's own vertex list and this constraint list, so pins,
        // offsets and constraint updates made here reach every physics step.
        mPhysicsBox = new PhysicsBox(mMesh.getVertexList(), mConstraints, 15f);

        mDynamicsLeft = new SpringDynamics();
        mDynamicsTop = new SpringDynamics();
        mDynamicsLeft.setSpring(400f, 0.9f);
        mDynamicsTop.setSpring(400f, 0.9f);
    }

    @Override
    public void start(final Rect targetRect, final int grabPointX, final int grabPointY,
            final long startTime) {
        // Only set up the first time the drag is used
        if (!mStarted) {
            mAnimTime = startTime;

            mCurrentRect.set(targetRect);

            mScaleFactor = 1f;
            mAlpha.setMinPosition(255f);
            mAlpha.setMaxPosition(255f);
            mAlpha.setState(255, 0, SystemClock.uptimeMillis());

            mDynamicsLeft.setState(targetRect.left, 0f, startTime);
            mDynamicsTop.setState(targetRect.top, 0f, startTime);

            // Set up the mesh to match the rectangle
            MeshUtils.setupMeshAsRect(mMesh, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom);

            // Set up the absolute constraints of the mesh corners to have the physical springs
            // roughly match the rectangle, to preserve the shape
            MeshUtils.setupAbsoluteConstraintsForMeshRect(mConstraints, mMesh.getWidth(), mMesh.getHeight(),
                    targetRect.width(), targetRect.height());

            // The closest vertex to the pinch point is moved to that location. This is done by
            // setting this vertex non-movable in the mesh.
            Vertex v = MeshUtils.findClosestVertex(targetRect.left + grabPointX, targetRect.top + grabPointY, mMesh.getVertexList());
            if (v != null) {
                mClosestVertexIndex = mMesh.getVertexList().indexOf(v);
                v.movable = false;
            } else {
                mClosestVertexIndex = -1;
            }

            mStarted = true;
        }
    }

    @Override
    public void sendCommand(final String command, final int arg0, final int arg1, final Bundle data) {
        if (command.equals(COMMAND_PICKUP)) {
            mScaleFactor = 1.2f;
            mAlpha.setMinPosition(192f);
            mAlpha.setMaxPosition(192f);
            // Restarting from the current position and velocity makes alpha ease toward 192
            // instead of jumping.
            mAlpha.setState(mAlpha.getPosition(), mAlpha.getVelocity(), SystemClock.uptimeMillis());
        } else if (command.equals(COMMAND_DROP)) {
            mScaleFactor = 1f;
            mAlpha.setMinPosition(255f);
            mAlpha.setMaxPosition(255f);
            mAlpha.setState(mAlpha.getPosition(), mAlpha.getVelocity(), SystemClock.uptimeMillis());
        } else if (command.equals("delete_action_on")) {
            // Keeps only the red channel and adds a fixed grey offset, tinting snapshot and badge
            // red until delete_action_off.
            mPaintBitmapMesh.setColorFilter(new LightingColorFilter(0xffff0000, 0xff444444));
        } else if (command.equals("delete_action_off")) {
            mPaintBitmapMesh.setColorFilter(null);
        } else if (command.equals("set_alpha")) {
            mAlpha.setMinPosition(arg0);
            mAlpha.setMaxPosition(arg0);
            mAlpha.setState(mAlpha.getPosition(), mAlpha.getVelocity(), SystemClock.uptimeMillis());
        } else if (command.equals("set_scale")) {
            // Float division, e.g. 120 over 100 gives 1.2, used from the next moveTo; arg1 of zero
            // gives infinity or NaN.
            mScaleFactor = (float)arg0 / arg1;
        } else if (command.equals("reset_closest_vertex")) {
            // Allow the old closest vertex to move the mesh again
            if (mClosestVertexIndex != -1) {
                // The next moveTo pins whichever vertex is then nearest the rectangle's center.
                mMesh.getVertexList().get(mClosestVertexIndex).movable = true;
                mClosestVertexIndex = -1;
            }
        } else if (command.equals("badge") && data != null) {
            // Offsets are measured from the right and top edges; the old overlay is freed so draw
            // rebuilds it.
            mBadgeIcon = (Bitmap) data.getParcelable("badge");
            mBadgeOffsetX = arg0;
            mBadgeOffsetY = arg1;
            if (mBadgeOverlayBitmap != null) {
                mBadgeOverlayBitmap.recycle();
                mBadgeOverlayBitmap = null;
            }
        }
    }

    @Override
    public void getCurrentRect(final Rect outCurrentRect) {
        // This is the last rectangle given to moveTo, shifted by offset, not the bounds of the
        // deformed mesh.
        outCurrentRect.set(mCurrentRect);
    }

    @Override
    public boolean draw(final View view, final Canvas canvas, final Rect currentRect,
            final long currentTime) {

        mAlpha.update(currentTime);

        int targetLeft = currentRect.left;
        int targetTop = currentRect.top;

        mDynamicsLeft.setMaxPosition(targetLeft);
        mDynamicsLeft.setMinPosition(targetLeft);
        mDynamicsTop.setMaxPosition(targetTop);
        mDynamicsTop.setMinPosition(targetTop);

        mDynamicsLeft.update(currentTime);
        mDynamicsTop.update(currentTime);

        // Only a jump of more than 100 pixels on either axis from the previous rectangle makes the
        // springs chase the target; smaller moves snap the pinned corner onto it.
        int dx = currentRect.left - mCurrentRect.left;
        int dy = currentRect.top - mCurrentRect.top;
        if (dx > 100 || dx < -100 || dy > 100 || dy < -100) {
            // Stiffness falls as dx grows, floored at 50: dx 300 gives 700 and dx 960 gives 50,
            // while dx -300 gives 1300.
            mDynamicsLeft.setSpring(Math.max(1000 - dx, 50), 0.9f);
            mDynamicsTop.setSpring(Math.max(1000 - dy, 50), 0.9f);
            Rect r = RectPool.obtainRect();
            r.set(currentRect);
            // Same size as the target but placed at the spring position. moveTo stores it, so the
            // next frame measures its jump from there and chasing lasts until within 100 pixels.
            r.offsetTo((int)mDynamicsLeft.getPosition(), (int)mDynamicsTop.getPosition());
            moveTo(r);
            RectPool.recycleRect(r);
        } else {
            moveTo(currentRect);
        }

        // Update physics
        boolean continueAnim = mPhysicsBox.update((currentTime - mAnimTime) / 1000f)
                || !mAlpha.isAtRest(1f, 0.5f);

        // Set after the physics step so the next delta covers one frame, e.g. 16 ms becomes 0.016
        // seconds.
        mAnimTime = currentTime;

        // Get snapshot of the view to draw the mesh
        Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        // A 2x2 mesh is drawn as one cell of four vertices, matching the eight floats
        // getVertexArray writes just before.
        if (bitmap != null && !bitmap.isRecycled()) {

            mPaintBitmapMesh.setAlpha(MathUtil.clamp((int)mAlpha.getPosition(), 0, 255));

            // Draw the view snapshot stretched over the mesh
            canvas.drawBitmapMesh(
                    bitmap, mMesh.getWidth() - 1, mMesh.getHeight() - 1, mMesh.getVertexArray(mMeshVertexArray), 0, null, 0,
                    mPaintBitmapMesh);

            // Draw badge icon
            if (mBadgeIcon != null) {
                // Rebuilt when missing or when the snapshot's size has changed, so the badge stays
                // aligned with it.
                if (mBadgeOverlayBitmap == null
                        || mBadgeOverlayBitmap.getWidth() != bitmap.getWidth()
                        || mBadgeOverlayBitmap.getHeight() != bitmap.getHeight()) {

                    if (mBadgeOverlayBitmap != null) {
                        mBadgeOverlayBitmap.recycle();
                        mBadgeOverlayBitmap = null;
                    }

                    // Draw the badge into an overlay bitmap of the snapshot's size, so it can be
                    // drawn over the same mesh.
                    mBadgeOverlayBitmap = Bitmap.createBitmap(
                            bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(mBadgeOverlayBitmap);

                    // Overlay 200 wide, icon 40 and offset 10 put the icon at x 150, its right
                    // edge 10 from the overlay's right edge.
                    c.drawBitmap(mBadgeIcon, mBadgeOverlayBitmap.getWidth() - (mBadgeIcon.getWidth() + mBadgeOffsetX), mBadgeOffsetY, null);
                }
                // Reuses the array filled by the snapshot draw, so both layers warp identically.
                canvas.drawBitmapMesh(
                        mBadgeOverlayBitmap, mMesh.getWidth() - 1, mMesh.getHeight() - 1, mMeshVertexArray, 0, null, 0, mPaintBitmapMesh);
            }

        }

        return continueAnim;
    }

    @Override
    public void offset(final int offsetX, final int offsetY, final long currentTime) {

        // Offset the mesh
        ArrayList<Vertex> vList = mMesh.getVertexList();
        // Every vertex, the pinned one included, moves by the same amount, so their spacing is
        // kept.
        final int vListSize = vList.size();
        for (int i = 0; i < vListSize; i++) {
            Vertex v = vList.get(i);
            v.x += offsetX;
            v.y += offsetY;
        }

        // And the corresponding rectangle
        mCurrentRect.offset(offsetX, offsetY);

        // Shift the spring positions by the same offset, keeping their velocities
        float pos;
        pos = mDynamicsLeft.getPosition();
        mDynamicsLeft.setState(pos + offsetX, mDynamicsLeft.getVelocity(), currentTime);
        pos = mDynamicsTop.getPosition();
        mDynamicsTop.setState(pos + offsetY, mDynamicsTop.getVelocity(), currentTime);

    }

    private void moveTo(final Rect rect) {

        if (mClosestVertexIndex == -1) {
            Vertex v = MeshUtils.findClosestVertex(rect.exactCenterX(), rect.exactCenterY(), mMesh.getVertexList());
            mClosestVertexIndex = mMesh.getVertexList().indexOf(v);
            mMesh.getVertexList().get(mClosestVertexIndex).movable = false;
        }

        Vertex v = mMesh.getVertexList().get(mClosestVertexIndex);

        // Only move vertex corresponding to mClosestVertexIndex to allow the mesh to move
        switch (mClosestVertexIndex) {
            case 0:
                v.x = rect.left;
                v.y = rect.top;
                break;
            case 1:
                v.x = rect.right;
                v.y = rect.top;
                break;
            case 2:
                v.x = rect.left;
                v.y = rect.bottom;
                break;
            case 3:
                v.x = rect.right;
                v.y = rect.bottom;
                break;
        }
        if (rect.width() != mCurrentRect.width() || rect.height() != mCurrentRect.height()) {
            final int widthDiff = mCurrentRect.width() - rect.width();
            final int heightDiff = mCurrentRect.height() - rect.height();
            // Bit 0 marks the right column (1 and 3), bit 1 the bottom row (2 and 3); width going
            // from 100 to 120 gives widthDiff -20, moving a right-column vertex 20 further right.
            if ((mClosestVertexIndex & 0x01) != 0) {
                v.x -= widthDiff;
            }
            if ((mClosestVertexIndex & 0x02) != 0) {
                v.y -= heightDiff;
            }
        }
        // Update physics absolute constraints with the new rect
        MeshUtils.setupAbsoluteConstraintsForMeshRect(mConstraints, mMesh.getWidth(), mMesh.getHeight(), rect.width() * mScaleFactor, rect.height() * mScaleFactor);

        // The constraints above get the size times mScaleFactor, e.g. 100 by 80 at 1.2 becomes 120
        // by 96.
        mCurrentRect.set(rect);
    }

    @Override
    public void recycle() {

        // Only frees the overlay; a set badge rebuilds it on the next draw.
        if (mBadgeOverlayBitmap != null) {
            mBadgeOverlayBitmap.recycle();
            mBadgeOverlayBitmap = null;
        }

    }

}
