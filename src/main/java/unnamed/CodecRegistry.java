/*
 * Class initialisation builds the array on first access. Every caller shares that one array, so
 * none may modify it.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/** Lazily loaded list of the device's regular codecs. */
public final class CodecRegistry {
    public static final MediaCodecInfo[] codecInfos =
            new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();

    private CodecRegistry() {
    }
}
