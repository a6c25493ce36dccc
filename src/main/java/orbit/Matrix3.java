/*
 * A 3×3 matrix of doubles kept row-major in elements, with a product, a matrix–vector transform,
 * exact element-wise equality and rotations about a coordinate axis. multiply and transform return
 * new objects and leave both operands unchanged. Flare builds one from three column vectors to
 * change frames.
 */
package orbit;

public final class Matrix3 {
   /**
    * Row index comes first. The array reference is final, but its entries can still be written.
    */
   public final double[][] elements = new double[3][3];

   public Matrix3() {
   }

   /**
    * Returns this × other, with this on the left. For rotations, the product applies other first
    * and then this.
    */
   public Matrix3 multiply(Matrix3 other) {
      Matrix3 result = new Matrix3();

      for(int i = 0; i < 3; i++) {
         for(int j = 0; j < 3; j++) {
            double sum = 0.0D;

            for(int k = 0; k < 3; k++) {
               sum += this.elements[i][k] * other.elements[k][j];
            }

            result.elements[i][j] = sum;
         }
      }

      return result;
   }

   /**
    * Returns M·v with v as a column vector: each output component is one row of elements dotted
    * with (x, y, z).
    */
   public Vector3 transform(Vector3 v) {
      double[] arr = new double[3];

      for(int i = 0; i < 3; i++) {
         double sum = 0.0D;

         for(int j = 0; j < 3; j++) {
            double matrixElement = this.elements[i][j];
            sum += matrixElement * (j != 0 ? j != 1 ? j != 2 ? Double.NaN : v.z : v.y : v.x);
         }

         arr[i] = sum;
      }

      return new Vector3(arr[0], arr[1], arr[2]);
   }

   /**
    * Comparison is exact: 0.0 and −0.0 count as equal, and a matrix holding NaN equals only itself
    * by reference.
    */
   @Override
   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && Matrix3.class == o.getClass()) {
         Matrix3 matrix3 = (Matrix3)o;

         for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 3; j++) {
               if(this.elements[i][j] != matrix3.elements[i][j]) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      int result = 0;

      for(int i = 0; i < 3; i++) {
         for(int j = 0; j < 3; j++) {
            // Elements are rounded to float before hashing, so matrices that differ only below
            // float precision share a hash. Adding 0.0F turns -0.0 into 0.0, as equals does.
            float element = (float)this.elements[i][j] + 0.0F;
            result = 31 * result + Float.floatToIntBits(element);
         }
      }

      return result;
   }

   /**
    * mXY is row X, column Y.
    */
   public Matrix3(double m00, double m01, double m02, double m10, double m11, double m12, double m20, double m21, double m22) {
      this.elements[0][0] = m00;
      this.elements[0][1] = m01;
      this.elements[0][2] = m02;
      this.elements[1][0] = m10;
      this.elements[1][1] = m11;
      this.elements[1][2] = m12;
      this.elements[2][0] = m20;
      this.elements[2][1] = m21;
      this.elements[2][2] = m22;
   }

   /**
    * Builds a right-handed rotation by angle radians about axis 0 (x), 1 (y) or 2 (z), and throws
    * for any other axis. Example: axis 2 with angle π/2 maps (1, 0, 0) to (0, 1, 0).
    */
   public Matrix3(int axis, double angle) {
      for(int i = 0; i < 3; i++) {
         for(int j = 0; j < 3; j++) {
            this.elements[i][j] = 0.0D;
         }
      }

      this.elements[0][0] = 1.0D;
      this.elements[1][1] = 1.0D;
      this.elements[2][2] = 1.0D;
      double sin = Math.sin(angle);
      double cos = Math.cos(angle);
      switch(axis) {
         case 0:
            this.elements[1][1] = cos;
            this.elements[2][2] = cos;
            this.elements[1][2] = -sin;
            this.elements[2][1] = sin;
            return;
         case 1:
            this.elements[0][0] = cos;
            this.elements[2][2] = cos;
            this.elements[0][2] = sin;
            this.elements[2][0] = -sin;
            return;
         case 2:
            this.elements[0][0] = cos;
            this.elements[1][1] = cos;
            this.elements[0][1] = -sin;
            this.elements[1][0] = sin;
            return;
         default:
            throw new IllegalArgumentException();
      }
   }
}
