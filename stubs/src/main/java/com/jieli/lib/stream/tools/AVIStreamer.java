// Stand-in for the JieLi stream library's AVIStreamer: records the stream's frames into AVI files.
//
// Each file is a plain AVI 1.0: RIFF 'AVI ' { LIST 'hdrl' { avih, LIST 'strl' { strh 'vids'
// 'MJPG', strf BITMAPINFOHEADER }, LIST 'strl' { strh 'auds', strf PCM WAVEFORMAT } (when
// configureAudio was called) }, LIST 'movi' { '00dc' JPEG frame | '01wb' PCM block ... }, idx1 }.
// addData type 2 (TYPE_VIDEO) is a JPEG frame, type 1 (TYPE_AUDIO) a PCM block. A file is opened
// at the first video frame after startRecording, named VID_<yyyyMMddHHmmss>.avi in the folder set
// by setFilePath, and a new one is begun every setDuration seconds (onCompletion with isContinue
// true). The listener hears onStart(path) when a file opens, onCompletion(path, ok, continue)
// when one ends, and onError(ERROR_FILE, message) when none can be opened (recording stops).
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.util.Dbug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class AVIStreamer {
    private static final String TAG = "AVIStreamer";
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int ERROR_FILE = -4;
    private static final int AVIF_HASINDEX = 0x10;
    private static final int AVIIF_KEYFRAME = 0x10;
    private OnRecordListener mListener;
    private volatile boolean mRecording;
    private int mSampleRate;
    private int mBits;
    private int mChannels;
    private int mFrameRate = 25;
    private int mWidth;
    private int mHeight;
    private String mDir;
    private int mDuration;
    // The file being written
    private RandomAccessFile mFile;
    private String mPath;
    private long mStartTime;
    private long mMoviPos;
    private int mVideoFrames;
    private int mAudioBytes;
    private int mMaxChunk;
    private ByteArrayOutputStream mIndex;

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    public synchronized void configureAudio(int sampleRate, int bits, int channels) {
        mSampleRate = sampleRate;
        mBits = bits;
        mChannels = channels;
    }

    public synchronized void configureVideo(int frameRate, int width, int height) {
        mFrameRate = Math.max(1, frameRate);
        mWidth = width;
        mHeight = height;
    }

    public synchronized void setFilePath(String dir) {
        mDir = dir;
    }

    /**
     * Seconds per file; 0 or less records into one file.
     */
    public synchronized void setDuration(int seconds) {
        mDuration = seconds;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public synchronized void startRecording() {
        mRecording = true;
    }

    public synchronized void stopRecording() {
        mRecording = false;
        if (mFile != null) {
            String path = mPath;
            boolean ok = finish();
            mListener.onCompletion(path, ok, false);
        }
    }

    public synchronized void addData(int type, byte[] data, int size) {
        if (!mRecording || (type != TYPE_VIDEO && type != TYPE_AUDIO)) {
            return;
        }
        if (mFile != null && mDuration > 0 && System.currentTimeMillis() - mStartTime >= mDuration * 1000L) {
            String path = mPath;
            boolean ok = finish();
            mRecording = ok;
            mListener.onCompletion(path, ok, ok);
            if (!ok) {
                return;
            }
        }
        if (mFile == null) {
            if (type != TYPE_VIDEO) {
                return; // a file begins with a frame
            }
            try {
                open();
            } catch (IOException e) {
                mRecording = false;
                mListener.onError(ERROR_FILE, "can't open " + mPath + ": " + e);
                return;
            }
            mListener.onStart(mPath);
        }
        try {
            chunk(type == TYPE_VIDEO ? "00dc" : "01wb", data, size);
        } catch (IOException e) {
            Dbug.e(TAG, "write " + mPath + ": " + e);
            mRecording = false;
            String path = mPath;
            finish();
            mListener.onCompletion(path, false, false);
        }
    }

    private void open() throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        long time = System.currentTimeMillis();
        File file;
        // A name already taken (two files within a second) moves on to the next second.
        for (long t = time; (file = new File(mDir, "VID_" + format.format(new Date(t)) + ".avi")).exists(); t += 1000) {
        }
        mPath = file.getPath();
        mFile = new RandomAccessFile(file, "rw");
        mFile.setLength(0);
        mStartTime = time;
        mVideoFrames = 0;
        mAudioBytes = 0;
        mMaxChunk = 0;
        mIndex = new ByteArrayOutputStream();
        byte[] header = header(0, 0);
        mFile.write(header);
        mMoviPos = header.length - 4;
    }

    private void chunk(String id, byte[] data, int size) throws IOException {
        long pos = mFile.getFilePointer();
        mFile.write(le(8).put(fourcc(id)).putInt(size).array());
        mFile.write(data, 0, size);
        if ((size & 1) != 0) {
            mFile.write(0); // chunks are word aligned
        }
        mIndex.write(le(16).put(fourcc(id)).putInt(AVIIF_KEYFRAME).putInt((int) (pos - mMoviPos)).putInt(size).array());
        mMaxChunk = Math.max(mMaxChunk, size);
        if (id.equals("00dc")) {
            mVideoFrames++;
        } else {
            mAudioBytes += size;
        }
    }

    /**
     * Writes idx1, then the header again with the final sizes and counts, and closes the file.
     */
    private boolean finish() {
        RandomAccessFile file = mFile;
        mFile = null;
        try {
            long moviEnd = file.getFilePointer();
            file.write(le(8).put(fourcc("idx1")).putInt(mIndex.size()).array());
            file.write(mIndex.toByteArray());
            long end = file.getFilePointer();
            file.seek(0);
            file.write(header(end, moviEnd - mMoviPos));
            return true;
        } catch (IOException e) {
            Dbug.e(TAG, "finish " + mPath + ": " + e);
            return false;
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    private byte[] header(long fileSize, long moviSize) {
        boolean audio = mSampleRate > 0;
        int align = Math.max(1, mChannels * mBits / 8);
        int videoStrl = 4 + 64 + 48;
        int audioStrl = 4 + 64 + 24;
        ByteBuffer b = le(512);
        b.put(fourcc("RIFF")).putInt((int) Math.max(0, fileSize - 8)).put(fourcc("AVI "));
        b.put(fourcc("LIST")).putInt(4 + 64 + 8 + videoStrl + (audio ? 8 + audioStrl : 0)).put(fourcc("hdrl"));
        b.put(fourcc("avih")).putInt(56);
        b.putInt(1000000 / mFrameRate).putInt(mMaxChunk * mFrameRate + (audio ? mSampleRate * align : 0));
        b.putInt(0).putInt(AVIF_HASINDEX).putInt(mVideoFrames).putInt(0).putInt(audio ? 2 : 1);
        b.putInt(mMaxChunk).putInt(mWidth).putInt(mHeight).put(new byte[16]);
        // video stream: scale 1, rate frames per second
        b.put(fourcc("LIST")).putInt(videoStrl).put(fourcc("strl"));
        b.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("MJPG"));
        b.putInt(0).putInt(0).putInt(0).putInt(1).putInt(mFrameRate).putInt(0).putInt(mVideoFrames);
        b.putInt(mMaxChunk).putInt(-1).putInt(0);
        b.putShort((short) 0).putShort((short) 0).putShort((short) mWidth).putShort((short) mHeight);
        b.put(fourcc("strf")).putInt(40);
        b.putInt(40).putInt(mWidth).putInt(mHeight).putShort((short) 1).putShort((short) 24).put(fourcc("MJPG"));
        b.putInt(mWidth * mHeight * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        if (audio) {
            // audio stream: one block (all channels of one sample) per unit
            b.put(fourcc("LIST")).putInt(audioStrl).put(fourcc("strl"));
            b.put(fourcc("strh")).putInt(56).put(fourcc("auds")).putInt(0);
            b.putInt(0).putInt(0).putInt(0).putInt(align).putInt(mSampleRate * align).putInt(0);
            b.putInt(mAudioBytes / align).putInt(mMaxChunk).putInt(-1).putInt(align).putLong(0);
            b.put(fourcc("strf")).putInt(16);
            b.putShort((short) 1).putShort((short) mChannels).putInt(mSampleRate).putInt(mSampleRate * align);
            b.putShort((short) align).putShort((short) mBits);
        }
        b.put(fourcc("LIST")).putInt((int) Math.max(4, moviSize)).put(fourcc("movi"));
        return Arrays.copyOf(b.array(), b.position());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] fourcc(String id) {
        return id.getBytes(StandardCharsets.US_ASCII);
    }
}
