/*
 * Parses the 44-byte canonical WAV header at the start of a stream and turns it into AudioTrack
 * settings. The constructor reads each field in file order into the fields below, and those fields
 * keep their defaults when the stream reports no available bytes. getEncoding maps the bit depth
 * and format code to an AudioFormat encoding. getMinBufferSize combines that encoding with the
 * channel count and sample rate to ask AudioTrack for its minimum buffer.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

import jp.co.draratro.mc.musicpro.util.AudioDataUtils;

public class WavHeader {
    /**
     * Nine 4-byte fields (RIFF id, chunk size, WAVE, fmt id, fmt size, sample rate, byte rate,
     * data id, data size) make 36 bytes, and four 2-byte fields (format, channels, block align,
     * bits) add 8, giving 44.
     */
    public static final int HEADER_SIZE = 44;
    String chunkId = "RIFF";
    String format = "WAVE";
    String subChunk1Id = "fmt";// Format的ASCII码
    short audioFormat= 1;
    short numChannels= 1;
    int sampleRate= 48000;
    int byteRate= 0; //SampleRate * NumChannels * BitsPerSample/8
    short blockAlign= 0;//NumChannels * BitsPerSample/8
    short bitsPerSample= 8;

    String subChunk2Id = "data";
    int chunkSize = 0;// 文件大小-8，即文件内容大小
    int subChunk1Size = 16;//PCM的值为16
    int subChunk2Size = 0;//Data的大小

    /**
     * Scratch arrays reused for every read, so each field is converted before the next read
     * overwrites the array.
     */
    byte[] bytes4 = new byte[4];
    byte[] bytes2 = new byte[2];
    byte[] bytes1 = new byte[1];

    public WavHeader(InputStream inputStream) {
        try {
            // When no bytes are available nothing is read, and the header stays mono, 8-bit,
            // format 1 and 48000 Hz, with zero sizes.
            if (inputStream.available()>0){
                inputStream.read(bytes4);
                chunkId = AudioDataUtils.readUtf8String(bytes4);

                inputStream.read(bytes4);

                chunkSize = AudioDataUtils.readInt(bytes4);

                inputStream.read(bytes4);
                format = AudioDataUtils.readUtf8String(bytes4);

                inputStream.read(bytes4);

                subChunk1Id = AudioDataUtils.readUtf8String(bytes4);

                inputStream.read(bytes4);
                subChunk1Size = AudioDataUtils.readInt(bytes4);
                inputStream.read(bytes2);
                audioFormat = AudioDataUtils.readShort(bytes2);
                inputStream.read(bytes2);
                numChannels = AudioDataUtils.readShort(bytes2);
                inputStream.read(bytes4);
                sampleRate = AudioDataUtils.readInt(bytes4);
                inputStream.read(bytes4);

                byteRate = AudioDataUtils.readInt(bytes4);
                inputStream.read(bytes2);

                blockAlign = AudioDataUtils.readShort(bytes2);
                inputStream.read(bytes2);
                bitsPerSample = AudioDataUtils.readShort(bytes2);

                inputStream.read(bytes4);
                subChunk2Id = AudioDataUtils.readUtf8String(bytes4);
                inputStream.read(bytes4);
                subChunk2Size = AudioDataUtils.readInt(bytes4);

            }
        } catch (IOException e) {
            // A failed read stops parsing; fields read before it keep their new values and the
            // rest keep their defaults.
            e.printStackTrace();
        }


    }

    /**
     * 8 bits maps to 8-bit PCM, 16 to 16-bit PCM and 32 to float PCM when the audio format field is 3.
     * 32-bit integer PCM yields ENCODING_INVALID. Any other width, such as 24, yields ENCODING_DEFAULT.
     */
    public int getEncoding(){
        int encoding = AudioFormat.ENCODING_DEFAULT;
        switch (bitsPerSample){
            case 8:
                encoding = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 16:
                encoding = AudioFormat.ENCODING_PCM_16BIT;
                break;
            case 32:
                // Format code 3 marks IEEE float data in the WAV format, so 32-bit samples map to
                // float only with that code.
                encoding = audioFormat == 3 ? AudioFormat.ENCODING_PCM_FLOAT : AudioFormat.ENCODING_INVALID;
                break;
        }
        return encoding;
    }

    public int getMinBufferSize() {
        // Counts other than 1 or 2 are passed through unchanged as the channel mask value.
        int channelConfig = numChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO
                : numChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : numChannels;
        // AudioTrack returns a negative error code instead of a size when the rate, mask or
        // encoding is not supported.
        return AudioTrack.getMinBufferSize(sampleRate, channelConfig, getEncoding());

    }

    public int getChannels() {
        return numChannels;
    }

    @Override
    public String toString() {
        String chunkIdInfo = "ChunkID:" + chunkId + "\n";
        String chunkSizeInfo = "ChunkSize:" + chunkSize + "\n";
        String formatInfo = "Format:" + format + "\n";
        String Subchunk1IDInfo = "SubChunk1ID:" + subChunk1Id + "\n";
        String Subchunk1Sizeinfo = "SubChunk1Size:" + subChunk1Size + "\n";
        String AudioFormatinfo = "AudioFormat:" + audioFormat + "\n";
        String NumChannelinfo = "NumChannel:" + numChannels + "\n";
        String SampleRateinfo = "SampleRate:" + sampleRate + "\n";
        String ByteRateInfo = "ByteRate:" + byteRate + "\n";
        String BlockAlignInfo = "BlockAlign:" + blockAlign + "\n";
        String BitsPerSampleInfo = "BitsPerSample:" + bitsPerSample + "\n";
        String SubChunk2IDInfo = "SubChunk2ID:" + subChunk2Id + "\n";
        String SubChunk2SizeInfo = "SubChunk2Size:" + subChunk2Size + "\n";
        return chunkIdInfo + chunkSizeInfo + formatInfo + Subchunk1IDInfo +
                Subchunk1Sizeinfo + AudioFormatinfo + NumChannelinfo +
                SampleRateinfo + ByteRateInfo + BlockAlignInfo +
                BitsPerSampleInfo + SubChunk2IDInfo + SubChunk2SizeInfo;
    }

}
