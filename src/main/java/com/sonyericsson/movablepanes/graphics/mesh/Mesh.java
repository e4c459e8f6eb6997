/*
 * Holds a width-by-height grid of vertices stored row by row, index y*width + x, and hands them
 * out as a list for physics or as an interleaved x,y array for drawing.
 */
package com.sonyericsson.movablepanes.graphics.mesh;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * 2D rectangular vertex mesh
 */
public class Mesh implements VertexObject {

    private final ArrayList<Vertex> mVertexList;

    private final int mWidth;

    private final int mHeight;

    /**
     * Construct a mesh.
     *
     * @param width The mesh width.
     * @param height The mesh height.
     */
    public Mesh(final int width, final int height) {
        mWidth = width;
        mHeight = height;
        // Rows are filled in order, so in a 2x2 mesh indices 0 and 1 form the first row and 2 and
        // 3 the second.
        mVertexList = new ArrayList<Vertex>(mWidth * mHeight);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                mVertexList.add(new Vertex());
            }
        }
    }

    public float[] getVertexArray(final float[] vertexArray) {
        // Needs two floats per vertex, e.g. 8 for a 2x2 mesh; a larger array keeps its extra
        // entries untouched, and the same array is returned.
        if (vertexArray.length < mWidth * mHeight * 2) {
            throw new IllegalArgumentException("Output array too small.");
        }
        int i = 0;
        for (Vertex v : mVertexList) {
            vertexArray[i++] = v.x;
            vertexArray[i++] = v.y;
        }

        return vertexArray;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public ArrayList<Vertex> getVertexList() {
        return mVertexList;
    }

    /**
     * Get the bounding rectangle for the mesh. Not part of VertexObject.
     *
     * @return The bounding rectangle for the mesh.
     */
    public RectF getBoundingRect() {
        // Starts inverted so the first vertex sets every edge; a mesh with no vertices returns
        // this inverted rectangle. A new RectF is allocated on each call.
        RectF rect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (Vertex v : mVertexList) {
            if (v.x < rect.left) {
                rect.left = v.x;
            }
            if (v.x > rect.right) {
                rect.right = v.x;
            }
            if (v.y < rect.top) {
                rect.top = v.y;
            }
            if (v.y > rect.bottom) {
                rect.bottom = v.y;
            }
        }
        return rect;

    }
}
