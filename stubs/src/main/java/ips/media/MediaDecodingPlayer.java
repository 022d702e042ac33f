/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media;

import ips.media.control.MediaControlListener;
import ips.media.io.StreamSource;
import ips.media.video.VideoTrackListener;

import java.awt.Component;
import java.io.File;

import javax.sound.sampled.Mixer;

public interface MediaDecodingPlayer {

	boolean isMediaStreamSourceSupported();

	void setMediaStreamSource(StreamSource mediaStreamSource);

	void setNativeMediaFile(File mediaFile);

	void addMediaControlListener(MediaControlListener mediaControlListener);

	void removeMediaControlListener(MediaControlListener mediaControlListener);

	void addVideoTrackListener(VideoTrackListener videoTrackListener);

	boolean isNativeVideoComponentRenderingSupported();

	void setAWTVideoComponent(Component videoCanvas) throws NativeMediaSystemException;

	void setVideoComponentNativePointer(long videoCompNativePointer) throws NativeMediaSystemException;

	void setNativeVideoCanvasSize(double width, double height);

	boolean isJavaSoundSupported();

	void setUseJavaSound(boolean useJavaSound);

	void setSilent(boolean silent);

	void setAudioDeviceInfo(Mixer.Info audioDeviceInfo);

	void open() throws NativeMediaSystemException;

	void start();

	void stop();

	void rewind();

	long getPositionNs();

	void close();
}
