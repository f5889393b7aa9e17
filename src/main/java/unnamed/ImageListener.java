/*
 * Both kinds check that the controller can still capture, convert the image timestamp and then
 * pass the buffers to native code; a preview frame also records its timestamp on the controller.
 */
package unnamed;

import android.media.Image;
import android.media.ImageReader;

import com.dalbelix.app.hardware.camera.HostCameraManager;

import java.nio.ByteBuffer;

/**
 * Frames of one capture session. Kind 0: the latest YUV preview frame goes to native with its plane
 * layout (row stride, pixel stride, position, limit per plane). Kind 1: the pending still's JPEG goes
 * to native under the capture's sequence value. The image is always closed.
 */
public final class ImageListener implements ImageReader.OnImageAvailableListener {
    public final CaptureController controller;
    public final byte kind;

    public ImageListener(CaptureController controller, byte kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        CaptureController c = controller;
        // Preview takes the latest image and skips stale frames; a still takes the next image, so
        // no JPEG is skipped.
        Image image = kind == 0 ? reader.acquireLatestImage() : reader.acquireNextImage();
        if (image == null) {
            return;
        }
        try {
            // Returning here still closes the image through the finally block.
            if (!c.canCapture()) {
                return;
            }
            long timestamp = c.convertTimestamp(image.getTimestamp());
            Image.Plane[] planes = image.getPlanes();
            if (kind == 0) {
                // The layout array holds 4 ints for each of the 3 planes, so it needs at least 12
                // slots; for example, plane 1 uses indices 4 to 7.
                int[] layout = c.planeLayout;
                for (int p = 0; p < 3; p++) {
                    ByteBuffer buffer = planes[p].getBuffer();
                    layout[p * 4] = planes[p].getRowStride();
                    layout[p * 4 + 1] = planes[p].getPixelStride();
                    layout[p * 4 + 2] = buffer.position();
                    layout[p * 4 + 3] = buffer.limit();
                }
                c.frameTimestamp = timestamp;
                HostCameraManager.yuv(c.requestId, timestamp, image.getWidth(), image.getHeight(),
                        planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), layout,
                        planes[0].getRowStride(), planes[1].getRowStride(), planes[1].getPixelStride(),
                        c.cameraParams.rotation);
                return;
            }
            long sequence = c.pendingCaptureTimestamp;
            // A value of 0 means no still is pending, and that image is discarded.
            if (sequence == 0) {
                return;
            }
            // The pending value is cleared before the JPEG is sent, so the same request is never
            // delivered twice.
            c.pendingCaptureTimestamp = 0;
            ByteBuffer data = planes[0].getBuffer();
            // The byte count passed is the buffer's remaining length from its current position.
            HostCameraManager.jpeg(c.requestId, sequence, timestamp, image.getWidth(), image.getHeight(),
                    data, data.remaining(), c.cameraParams.rotation);
        } finally {
            image.close();
        }
    }
}
