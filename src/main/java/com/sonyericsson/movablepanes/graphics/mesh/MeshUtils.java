package com.sonyericsson.movablepanes.graphics.mesh;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles some common mesh related operations.
 */
public class MeshUtils {

    /**
     * Uses squared distance, which ranks points the same as true distance without a square root.
     * Returns null for an empty list. On a tie the earlier vertex in the list wins, because the
     * comparison is strict.
     */
    static Vertex findClosestVertex(final float sourceX, final float sourceY, final List<Vertex> vertexList) {
        // Find the vertex closest to the given point
        float minDist2 = Float.MAX_VALUE;
        Vertex closestVertex = null;
        for (final Vertex vertex : vertexList) {
            final float dx = vertex.x - sourceX;
            final float dy = vertex.y - sourceY;
            final float dist2 = dx * dx + dy * dy;
            if (dist2 < minDist2) {
                minDist2 = dist2;
                closestVertex = vertex;
            }
        }
        return closestVertex;
    }

    /**
     * Adds all horizontal constraints first, then all vertical ones.
     * setupAbsoluteConstraintsForMeshRect depends on this exact order and count. A W x H mesh
     * gives H*(W-1) horizontal and then (H-1)*W vertical constraints, so a 3 x 2 mesh gives 4 + 3
     * = 7. Vertices are stored row by row, at index j * meshWidth + i.
     */
    static List<Constraint> createConstraintListForMesh(final Mesh mesh, final float springStiffness) {
        final List<Constraint> constraintList = new ArrayList<Constraint>();
        final int meshWidth = mesh.getWidth();
        final int meshHeight = mesh.getHeight();
        final List<Vertex> vertexList = mesh.getVertexList();

        // Horizontal constraints between neighbours in each row
        for (int j = 0; j < meshHeight; j++) {
            for (int i = 0; i < meshWidth - 1; i++) {
                final AbsoluteConstraint constraint = new AbsoluteConstraint();
                constraint.mVertexA = vertexList.get(j * meshWidth + i);
                constraint.mVertexB = vertexList.get(i + 1 + j * meshWidth);
                constraint.K = springStiffness;
                constraintList.add(constraint);
            }
        }

        // Vertical constraints between neighbours in each column
        for (int j = 0; j < meshHeight - 1; j++) {
            for (int i = 0; i < meshWidth; i++) {
                final AbsoluteConstraint constraint = new AbsoluteConstraint();
                constraint.mVertexA = vertexList.get(j * meshWidth + i);
                constraint.mVertexB = vertexList.get((j + 1) * meshWidth + i);
                constraint.K = springStiffness;
                constraintList.add(constraint);
            }
        }

        return constraintList;
    }

    /**
     * Setup a mesh so it will behave as a rectangle with the corner positions given
     *
     * @param mesh The mesh to setup
     * @param left The left x coordinate of the rectangle to use
     * @param top The top y coordinate of the rectangle to use
     * @param right The right x coordinate of the rectangle to use
     * @param bottom The bottom y coordinate of the rectangle to use.
     */
    public static void setupMeshAsRect(final Mesh mesh, float left, float top, float right, float bottom) {
        final int meshWidth = mesh.getWidth();
        final int meshHeight = mesh.getHeight();
        final List<Vertex> vertexList = mesh.getVertexList();

        // Needs at least two columns and two rows. With a width or height of 1 the divisor is zero
        // and the float division gives infinity or NaN. Example: left 0, right 100 and meshWidth 5
        // give dx 25, so the columns sit at 0, 25, 50, 75 and 100.
        final float dx = (right - left) / (meshWidth - 1);
        final float dy = (bottom - top) / (meshHeight - 1);

        for (int j = 0; j < meshHeight; j++) {
            for (int i = 0; i < meshWidth; i++) {
                final Vertex vertex = vertexList.get(j * meshWidth + i);
                vertex.x = i * dx + left;
                vertex.y = j * dy + top;
                // Velocities are cleared so the mesh starts at rest in its new shape.
                vertex.vx = 0;
                vertex.vy = 0;
            }
        }
    }

    /**
     * Adjust the properties of the constraints so that the rectangle have this size. If width and height are the same
     * as used in setupMeshAsRect then the mesh will behave as it would be in its undisturbed state. If
     * you wish to have another size the mesh will want to return to this size unless something else is holding
     * back the springs.
     *
     * @param constraints The constraints for the mesh.
     * @param meshWidth The mesh width
     * @param meshHeight The mesh height
     * @param width The width of the rectangle to use
     * @param height The height of the rectangle to use
     */
    static void setupAbsoluteConstraintsForMeshRect(final List<Constraint> constraints, final int meshWidth,
            final int meshHeight, final float width, final float height) {
        final float dx = width / (meshWidth - 1);
        final float dy = height / (meshHeight - 1);

        // index walks the list in the order createConstraintListForMesh built it. The cast assumes
        // every entry is an AbsoluteConstraint.
        int index = 0;
        for (int j = 0; j < meshHeight; j++) {
            for (int i = 0; i < meshWidth - 1; i++) {
                AbsoluteConstraint constraint = (AbsoluteConstraint)constraints.get(index);
                constraint.dx = dx;
                constraint.dy = 0;
                index++;
            }
        }

        for (int j = 0; j < meshHeight - 1; j++) {
            for (int i = 0; i < meshWidth; i++) {
                AbsoluteConstraint constraint = (AbsoluteConstraint)constraints.get(index);
                constraint.dx = 0;
                constraint.dy = dy;
                index++;
            }
        }
    }

}
