package com.sonyericsson.movablepanes.graphics.mesh;

import java.util.List;

/**
 * Objects implementing this interface has a vertex list. If the object is made out of a mesh the vertex list
 * is made with nodes from the mesh in left to right then top to bottom order.
 */
public interface VertexObject {

    /**
     * Gets the vertex list that should be transformed along with this object.
     *
     * @return The vertex list.
     */
    public List<Vertex> getVertexList();
}
