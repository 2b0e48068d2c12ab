package tools;

import org.lwjgl.util.vector.Matrix4f;

/**
 * LWJGL's 4x4 matrix, whose field mCR sits in column C and row R, with its values handed out row
 * by row.
 */
public class Matrix extends Matrix4f {

	/**
	 * Row by row: m[0] and m[5] are the x and y scale, m[3] and m[7] the x and y translation.
	 */
	public float[] getMatrix() {
		return new float[] {
				m00, m10, m20, m30,
				m01, m11, m21, m31,
				m02, m12, m22, m32,
				m03, m13, m23, m33 };
	}
}
