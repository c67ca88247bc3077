package app.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A cube of side 2 around the origin, each face in its own colour, for ModelRenderer: three floats
 * per vertex, four (RGBA) per colour and two triangles per face.
 */
public class Mesh {
    public FloatBuffer vertexBuffer;
    public FloatBuffer colorBuffer;
    public ByteBuffer indexBuffer;

    /**
     * Four corners per face, 24 in all. Each face is listed counter-clockwise as seen from
     * outside, so the triangles face outward.
     */
    private static final float[] VERTICES = {
            -1, -1,  1,   1, -1,  1,   1,  1,  1,  -1,  1,  1,   // front
             1, -1, -1,  -1, -1, -1,  -1,  1, -1,   1,  1, -1,   // back
            -1, -1, -1,  -1, -1,  1,  -1,  1,  1,  -1,  1, -1,   // left
             1, -1,  1,   1, -1, -1,   1,  1, -1,   1,  1,  1,   // right
            -1,  1,  1,   1,  1,  1,   1,  1, -1,  -1,  1, -1,   // top
            -1, -1, -1,   1, -1, -1,   1, -1,  1,  -1, -1,  1    // bottom
    };
    /**
     * One RGBA colour per face, in the face order of VERTICES: front, back, left, right, top,
     * bottom.
     */
    private static final float[][] FACE_COLORS = {
            {0.11f, 0.46f, 0.59f, 1}, {0.15f, 0.66f, 0.84f, 1}, {0.40f, 0.76f, 0.89f, 1},
            {0.95f, 0.61f, 0.07f, 1}, {0.30f, 0.69f, 0.31f, 1}, {0.90f, 0.30f, 0.24f, 1}
    };
    public byte[] indices = new byte[36];

    public Mesh() {
        // 24 vertices times 4 floats. Each face's colour is copied to its four corners.
        float[] colors = new float[24 * 4];
        for (int face = 0; face < 6; face++) {
            for (int corner = 0; corner < 4; corner++) {
                System.arraycopy(FACE_COLORS[face], 0, colors, (face * 4 + corner) * 4, 4);
            }
            byte first = (byte) (face * 4);
            // Corners 0,1,2 and 0,2,3 of the face keep its winding, e.g. 4,5,6 and 4,6,7 for face
            // 1. Bytes are enough, as the largest index is 23.
            byte[] triangles = {first, (byte) (first + 1), (byte) (first + 2), first, (byte) (first + 2), (byte) (first + 3)};
            System.arraycopy(triangles, 0, indices, face * 6, 6);
        }
        vertexBuffer = floatBuffer(VERTICES);
        colorBuffer = floatBuffer(colors);
        // Byte indices need no byte order. Position 0 makes drawing read from the start.
        indexBuffer = ByteBuffer.allocateDirect(indices.length);
        indexBuffer.put(indices).position(0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Direct and in native order, as OpenGL reads it, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
