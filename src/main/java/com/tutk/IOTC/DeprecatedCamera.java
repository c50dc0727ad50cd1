/*
 * Decodes a channel's video into an RGB_565 bitmap and hands each picture to the registered
 * listeners, reusing the bitmap while the frame size stays the same. A nested decode thread takes
 * frames from the channel's VideoFrameQueue, or from a local file when PLAY_FROM_FILE is set. It
 * decodes them with DecH264 or DecMpeg4 and notifies mIOTCListeners under that list's lock. It
 * also records frames while isRecording is set and stores the result in the channel's LastFrame.
 * The outer videoWidth and videoHeight fields are shared with the thread, and stopThread ends the
 * live loop at its next check.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.os.Environment;

import com.decoder.util.DecH264;
import com.decoder.util.DecMpeg4;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeprecatedCamera extends Camera {

	/**
	 * Reads m_bIsRunning at each pass of the live loop, so stopThread takes effect after the frame
	 * in hand is finished.
	 */
	private class ThreadDecodeVideo_old extends Thread {

		private AVChannel mAVChannel = null;
		/**
		 * Volatile so that a write from stopThread on another thread is seen by the loop in run.
		 */
		private volatile boolean m_bIsRunning = false;
		/**
		 * Holds 1920*1080*3 = 6,220,800 bytes, which covers a 1080p RGB_565 frame of 1920*1080*2 =
		 * 4,147,200 bytes.
		 */
		static final int MAX_FRAMEBUF = 1920 * 1080 * 3;

		public ThreadDecodeVideo_old(AVChannel avChannel) {
			mAVChannel = avChannel;
		}

		public void stopThread() {
			m_bIsRunning = false;
		}

		public void run() {
			ByteBuffer buf = null;
			int delayFrameCount = 0;
			boolean bWaitI = false;
			// Once a P frame is dropped, later P frames keep being dropped even after the queue
			// falls to 30 or fewer, until a frame is kept.
			boolean bDelayUntilNextIFrame = false;

			// Zero means not yet set; the first displayed frame fixes this device/local time pair
			// as the base for the pacing figures.
			long firstTimeStampFromDevice = 0;
			long firstTimeStampFromLocal = 0;
			long tTotalSleep = 0;

			// DecH264 fills this; indices 2 and 3 are read back as the picture width and height.
			int[] framePara = new int[4];
			byte[] bufOut = new byte[MAX_FRAMEBUF];
			byte[] bmpBuff = null;
			ByteBuffer bytBuffer = null;
			Bitmap bmp = null;
			// One-element arrays serve as output arguments for DecMpeg4.Decode.
			int[] out_width = new int[1];
			int[] out_height = new int[1];
			int[] out_size = new int[1];

			boolean bInitH264 = false;
			boolean bInitMpeg4 = false;

			int frameCnt = 0;

			mAVChannel.VideoFPS = 0;
			m_bIsRunning = true;

			BufferedWriter logfile = null;
			// If the log file can't be opened, logfile stays null and each later write is skipped
			// by the null check.
			if (LOG_TIMESTAMP) {
				try {
					FileWriter fstream = new FileWriter(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/marscam264.log");
					logfile = new BufferedWriter(fstream);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The file holds a big-endian int width and height, then repeated pairs of an int
			// frame size and that many bytes; reading stops when available() reports 0, not on
			// stopThread.
			if (PLAY_FROM_FILE) {
				DecH264.InitDecoder();
				byte[] frame_buf = new byte[65536 * 10];
				File file = new File("/sdcard/video.mp4");
				System.out.println("PLAY_FROM_FILE");

				FileInputStream fis = null;
				BufferedInputStream bis = null;
				DataInputStream dis = null;

				try {
					fis = new FileInputStream(file);

					bis = new BufferedInputStream(fis);
					dis = new DataInputStream(bis);

					videoWidth = dis.readInt();
					videoHeight = dis.readInt();
					System.out.println("screen size " + videoWidth + "x"
							+ videoHeight);

					bytBuffer = ByteBuffer.wrap(bufOut);
					bmp = Bitmap.createBitmap(videoWidth, videoHeight,
							Bitmap.Config.RGB_565);

					while (dis.available() != 0) {
						int framesize = dis.readInt();

						int offset = 0;
						System.out.println("read frame with size " + framesize);

						// read may return fewer bytes than asked, so the loop keeps going until
						// framesize bytes are in; a return of 0 or less leaves the frame partial.
						while (offset != framesize) {
							int n_read = dis.read(frame_buf, offset, framesize
									- offset);
							if (n_read <= 0) {
								break;
							}

							offset += n_read;
						}

						DecH264.DecoderNal(frame_buf, framesize, framePara,
								bufOut);

						// Rewinds so the bitmap is filled from the start of the decoder output
						// that bytBuffer wraps.
						bytBuffer.position(0);
						bmp.copyPixelsFromBuffer(bytBuffer);

						synchronized (mIOTCListeners) {
							for (int n = 0; n < mIOTCListeners.size(); n++) {
								IRegisterIOTCListener l = mIOTCListeners.get(n);
								l.receiveFrameData(DeprecatedCamera.this, mAVChannel.getChannel(), bmp);
							}
						}
					}

					/* Release resources */
					fis.close();
					bis.close();
					dis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed read skips the release above; closing dis closes bis and fis too.
					try {
						dis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				System.out.println("DOOM");
			} /* Play from file */
			else {
				while (m_bIsRunning) {
					long tLoop = System.currentTimeMillis();

					/* Display buffered frame data with synchronized wise */
					if (mAVChannel.VideoFrameQueue.getCount() > 0) {
						/* If timestamp is log enable, record it */
						AVFrame avFrame = null;
						// removeHead can return null, and then the pass does nothing more.
						avFrame = mAVChannel.VideoFrameQueue.removeHead();
						if (avFrame != null) {
							frameCnt++;
							// Counts the frames taken since the queue was last empty.
							delayFrameCount++;

							if (LOG_TIMESTAMP && logfile != null) {
								int timestamp = avFrame.getTimeStamp();

								Date date = new Date();
								Format formatter = new SimpleDateFormat("hh:mm:ss a");
								try {
									logfile.write(formatter.format(date) + " : " + timestamp + "\n");
									logfile.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							int avFrameSize = avFrame.getFrmSize();

							/* Check current frame is complete or not */
							if ((avFrame.getFrmState() != 0))
								bWaitI = true;

							if (bWaitI) {
								/* Wait for next I frame if Not complete */
								if (avFrame.isIFrame()
										&& (avFrame.getFrmState() == 0))
									bWaitI = false;
								else {
									avFrame = null;
									avFrameSize = 0;
									System.out
											.println("frame is not complete and frame is p frame");
								}
							}

							/*
							 * Drop frames for avoiding decode so fast
							 * error(when frame keeps to growth)
							 */
							if (avFrame != null
									&& avFrame.isIFrame() == false
									&& delayFrameCount > 30
									&& (mAVChannel.VideoFrameQueue
											.getCount() > 30 || bDelayUntilNextIFrame)) {
								avFrame.frmData = null;
								avFrame = null;

								System.out.println("Drop p frame by delayCnt("
										+ delayFrameCount + ")");
								bDelayUntilNextIFrame = true;

								// Goes back to the top of the loop; the frame data is already
								// cleared, so the release step is not needed.
								continue;
							} else {
								bDelayUntilNextIFrame = false;
							}

							if (avFrameSize > 0) {
								// Zeroed first so that a codec other than H.264 or MPEG-4 leaves a
								// size of 0, and nothing is shown.
								out_size[0] = 0;
								out_width[0] = 0;
								out_height[0] = 0;

								/* Calculation decode latency */
								long t1 = System.currentTimeMillis();

								if (avFrame.getCodecId() == AVFrame.MEDIA_CODEC_VIDEO_H264) {
									// Each decoder is set up on the first frame of its codec; the
									// flags decide which ones are torn down on exit.
									if (bInitH264 == false) {
										DecH264.InitDecoder();
										bInitH264 = true;
									}

									DecH264.DecoderNal(avFrame.frmData, avFrameSize, framePara, bufOut);
								} else if (avFrame.getCodecId() == AVFrame.MEDIA_CODEC_VIDEO_MPEG4) {
									if (bInitMpeg4 == false) {
										// Uses the frame's own size when both sides are positive,
										// otherwise 640x480.
										if ((avFrame.getVideoWidth() > 0) && (avFrame.getVideoHeight() > 0))
											DecMpeg4.InitDecoder(avFrame.getVideoWidth(), avFrame.getVideoHeight());
										else
											DecMpeg4.InitDecoder(640, 480);

										bInitMpeg4 = true;
									}
									DecMpeg4.Decode(avFrame.frmData, avFrameSize, bufOut, out_size, out_width, out_height);
								} // AVFrame.MEDIA_CODEC_VIDEO_MPEG4

								/* Mapping image size with H264 ONLY */
								if (avFrame.getCodecId() == AVFrame.MEDIA_CODEC_VIDEO_H264) {
									out_width[0] = framePara[2];
									out_height[0] = framePara[3];
									// Two bytes per RGB_565 pixel, so 640x480 gives 614,400.
									out_size[0] = out_width[0] * out_height[0] * 2;
									System.out.println("h264 image size("
											+ framePara[2] + "x"
											+ framePara[3] + ")");
								}

								if ((out_size[0] > 0) && (out_width[0] > 0)
										&& (out_height[0] > 0)) {
									// A new size replaces the bitmap, so listeners may get a
									// different object after a size change.
									if ((videoWidth != out_width[0])
											|| (videoHeight != out_height[0])) {
										/* Allocate memory of Bitmap Buffer */
										videoWidth = out_width[0];
										videoHeight = out_height[0];
										bmpBuff = new byte[out_size[0]];
										bytBuffer = ByteBuffer
												.wrap(bufOut);

										System.out.println("Create Bitmap Width("
												+ out_width[0]
												+ ") Height("
												+ out_height[0] + ") Size("
												+ out_size[0] + ")");
										bmp = Bitmap.createBitmap(
												videoWidth, videoHeight,
												Bitmap.Config.RGB_565);
									}

									// Counts each frame that reaches display; run sets it to 0
									// only at its start.
									mAVChannel.VideoFPS++;

									if (bmpBuff != null) {
										/*
										 * Copy decode data to Bitmap buffer
										 */
										System.arraycopy(bufOut, 0,
												bmpBuff,
												0,
												bmpBuff.length);

										bytBuffer.position(0);
										bmp.copyPixelsFromBuffer(bytBuffer);
										System.out.println("bitmap image size("
														+ bmp.getWidth()
														+ "x"
														+ bmp.getHeight()
														+ ")");

									}

									long timeStampFromDevice = avFrame.getTimeStamp();
									// A missing timestamp is made up as 40 ms per frame, so frame
									// 10 gets 400.
									if (timeStampFromDevice == 0)
										timeStampFromDevice = frameCnt * 40;

									if (avFrame != null && firstTimeStampFromDevice !=0 && firstTimeStampFromLocal != 0) {

										long currentLocalTime = System.currentTimeMillis();
										long tRt = currentLocalTime - t1;
										// Device time passed minus local time passed; with
										// T0=1000, t0=50000, Tn=1400, tn=50300 this is 100, and
										// with tTotalSleep 30 the sleepTime is 70.
										long tTotalStay = timeStampFromDevice - firstTimeStampFromDevice + firstTimeStampFromLocal - currentLocalTime;
										long sleepTime = tTotalStay - tTotalSleep;
										// A gap over 100 seconds either way is treated as a time
										// jump, and the logged figure is set to 10.
										if (Math.abs(sleepTime) > 100000) {
											sleepTime = 10;
										}
										System.out.println("decode time(" + tRt + "); sleep time (" + sleepTime + ") = t0 (" + firstTimeStampFromLocal + ") + (Tn (" + timeStampFromDevice + ") - T0 (" + firstTimeStampFromDevice + ")) - tn (" + currentLocalTime + ") - Rt (" + tTotalSleep + ")");

										System.out.println("delayFrameCount("
														+ delayFrameCount
														+ "), frmInBuf("
														+ mAVChannel.VideoFrameQueue
																.getCount()
														+ "),LoopTime("
														+ (currentLocalTime - tLoop)
														+ ")");
									}

									if (firstTimeStampFromDevice == 0 || firstTimeStampFromLocal == 0) {
										firstTimeStampFromDevice = timeStampFromDevice;
										firstTimeStampFromLocal = System.currentTimeMillis();
									}

									// Times the listener callbacks and recording, and adds the
									// result to tTotalSleep for the pacing figures.
									long t00 = System.currentTimeMillis();

									// Every listener gets the same bitmap, which the next frame of
									// the same size overwrites.
									synchronized (mIOTCListeners) {
										for (int i = 0; i < mIOTCListeners.size(); i++) {
											IRegisterIOTCListener l = mIOTCListeners.get(i);
											l.receiveFrameData(DeprecatedCamera.this, mAVChannel.getChannel(), bmp);
										}
									}

									// if recording, write data to file
									if (isRecording) {
										// The bitmap is copied out at its own bytes per pixel; the
										// buffer is reused while it still holds the bitmap, and made
										// again when a larger frame comes.
										int nLens = bmp.getByteCount();

										if (buf == null || buf.capacity() < nLens) {
											buf = ByteBuffer.allocate(nLens);
										} else {
											buf.position(0);
										}

										// copyPixelsToBuffer moves the buffer's position forward,
										// which is why the position is reset above on reuse.
										bmp.copyPixelsToBuffer(buf);
										recordVideoFrame(buf.array(), 0,
												nLens,
												frameCnt);
									} // isRecording

									/* Save latest frame of bitmap */
									mAVChannel.LastFrame = bmp;

									t00 = System.currentTimeMillis() - t00;
									tTotalSleep += t00;

								}// (out_size[0] > 0) && (out_width[0] > 0) &&
								// (out_height[0] > 0)
							}

							// Drops the frame's data so it can be collected before the next frame
							// is taken.
							if (avFrame != null) {
								avFrame.frmData = null;
								avFrame = null;
							}
						}

					} else {
						// An empty queue restarts the count, so frames are dropped only after more
						// than 30 frames are taken without the queue ever emptying.
						delayFrameCount = 0;
						try {
							Thread.sleep(4);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} // Sleep 4 ms (avoid 100% CPU exhausted)
					}
				}// m_bIsRunning

				// Tears down only the decoders that were set up.
				if (bInitH264)
					DecH264.UninitDecoder();

				if (bInitMpeg4)
					DecMpeg4.UninitDecoder();

				System.out.println("===ThreadDecodeVideo exit===");

			} // PLAY_FROM_FILE

			// Runs after both the file and the live path, closing the timestamp log if it was
			// opened.
			if (logfile != null) {
				try {
					logfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}// run
	}//ThreadDecodeVideo_old

	/**
	 * Its run method returns at once; stopThread only sets m_bStoppedDecodeAudio.
	 */
	private class ThreadDecodeAudio extends Thread {

		private AVChannel mAVChannel = null;
		private boolean m_bStoppedDecodeAudio = false;

		public ThreadDecodeAudio(AVChannel avChannel) {
			mAVChannel = avChannel;
		}

		public void stopThread() {
			m_bStoppedDecodeAudio = true;
		}

		public void run() {
		}
	}
}
