/*
 * Draws the mesh as triangles, turned by the rotation quaternion that other code writes into the
 * public array on each frame. onSurfaceCreated turns on depth testing, and onSurfaceChanged sets a
 * 50° perspective for the view's aspect ratio. onDrawFrame clears, moves the model six units back
 * and applies the rotation.
 */
package app.galsafen;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import app.core.Mesh;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ModelRenderer implements GLSurfaceView.Renderer {
    /**
     * Quaternion stored as w, x, y, z; it must be of unit length so that w stays within acos's
     * range of -1 to 1.
     */
    public float[] rotation = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    public Mesh model;

    public ModelRenderer() {
        model = new Mesh();
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl10.glClearColor(1.0f, 1.0f, 1.0f, 1.0f); // White background
        gl10.glLoadIdentity();
        gl10.glTranslatef(0, 0, -6.0f);
        // Convert the rotation quaternion to an angle (degrees) and axis
        float angle = (float) Math.acos(rotation[0]) * 2.0f;
        float[] axisAngle = new float[4];
        // For w = 0.7071 the angle is π/2 radians, here 90 degrees, and (x, y, z) = (0, 0.7071, 0)
        // divided by sin(π/4) gives the axis (0, 1, 0).
        axisAngle[0] = 180 * angle / (float) Math.PI;
        axisAngle[1] = rotation[1] / (float) Math.sin(angle / 2.0f);
        axisAngle[2] = rotation[2] / (float) Math.sin(angle / 2.0f);
        axisAngle[3] = rotation[3] / (float) Math.sin(angle / 2.0f);
        // The identity (angle 0) has no axis: sin(0) makes it NaN, and there is nothing to turn.
        if (angle != 0) gl10.glRotatef(axisAngle[0], axisAngle[1], axisAngle[2], axisAngle[3]);
        gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vertexBuffer);
        gl10.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl10.glColorPointer(4, GL10.GL_FLOAT, 0, model.colorBuffer);
        // Indices are read as unsigned bytes, so the mesh can address at most 256 vertices.
        gl10.glDrawElements(GL10.GL_TRIANGLES, model.indices.length, GL10.GL_UNSIGNED_BYTE, model.indexBuffer);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int surfaceWidth, int surfaceHeight) {
        gl10.glViewport(0, 0, surfaceWidth, surfaceHeight);
        gl10.glMatrixMode(GL10.GL_PROJECTION);
        gl10.glLoadIdentity();
        GLU.gluPerspective(gl10, 50, ((float) surfaceWidth / surfaceHeight), 0.1f, 100);
        gl10.glMatrixMode(GL10.GL_MODELVIEW);
        gl10.glLoadIdentity();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        gl10.glEnable(GL10.GL_DEPTH_TEST);
    }
}
