/*
 * Copies a planar YUV 4:2:0 image and keeps its Y, U and V planes as separate buffers over that
 * copy.
 */
package com.zalrebex.zangi.core.media.video;

import java.nio.ByteBuffer;

public class YuvFrame {
    private ByteBuffer yPlane;

    private ByteBuffer uPlane;

    private ByteBuffer vPlane;

    public YuvFrame(byte[] image, int width, int height) {
        // Copying keeps the planes unaffected by later changes to the caller's array.
        byte[] buf = new byte[image.length];
        System.arraycopy(image, 0, buf, 0, image.length);

        // For 640x480, Y is 307200 bytes and each chroma plane 76800, with V at offset 384000;
        // shorter input makes wrap throw IndexOutOfBoundsException.
        int ySize = width * height;
        yPlane = ByteBuffer.wrap(buf, 0, ySize).slice();
        int uvSize = ySize / 4;
        uPlane = ByteBuffer.wrap(buf, ySize, uvSize).slice();
        vPlane = ByteBuffer.wrap(buf, (int) (1.25 *ySize), uvSize).slice();

    }



}
