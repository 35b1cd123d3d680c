/*
 * Stand-in for the native converter library, which no registry serves: it hands the work to
 * JAVE's ffmpeg (ws.schild:jave-core).
 */
package tmn.mp3converter;

import java.io.File;

import ws.schild.jave.Encoder;
import ws.schild.jave.EncoderException;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.encode.AudioAttributes;
import ws.schild.jave.encode.EncodingAttributes;
import ws.schild.jave.info.MultimediaInfo;
import ws.schild.jave.progress.EncoderProgressListener;

public class ConverterBackendNative {

	public interface progresshandler {
		void updateprogress(float fraction);
	}

	private final Encoder encoder = new Encoder();
	private progresshandler handler;

	public void setProgressHandler(progresshandler handler) {
		this.handler = handler;
	}

	/** 1 stops a conversion that runs; 0 leaves the next one to run. */
	public void setAbort(int abort) {
		if (abort == 1) {
			encoder.abortEncoding();
		}
	}

	/** Writes the sound of videoPath as an .mp3 at kbps to audioPath; blocks until it is done. */
	public void convert(String videoPath, String audioPath, int kbps) throws EncoderException {
		AudioAttributes audio = new AudioAttributes();
		audio.setCodec("libmp3lame");
		audio.setBitRate(kbps * 1000);
		EncodingAttributes attributes = new EncodingAttributes();
		attributes.setOutputFormat("mp3");
		attributes.setAudioAttributes(audio);
		encoder.encode(new MultimediaObject(new File(videoPath)), new File(audioPath), attributes,
				new EncoderProgressListener() {
					@Override
					public void sourceInfo(MultimediaInfo info) {
					}

					@Override
					public void progress(int permil) {
						handler.updateprogress(permil / 1000f);
					}

					@Override
					public void message(String message) {
					}
				});
	}
}
