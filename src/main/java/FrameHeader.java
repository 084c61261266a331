/*
 * Reads an audio file's format details into fields and derives its play time in seconds. For names
 * ending in ".wav" or ".wave", analyzeFrameHeader reads the sample rate and byte rate at fixed
 * offsets. Otherwise it skips any ID3v2 tag through BitStream, hunts bit by bit for twelve
 * consecutive 1 bits, and decodes the header fields that follow, in order. It then computes the
 * frame size, looks for a Xing marker inside that frame, takes the frame count if one is found,
 * and calls setPlayTime, which needs all of those fields set first. A false return can leave the
 * fields partly filled.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class FrameHeader {
	private String path;
	private String fileName;

	//MPEG Audioフレームヘッダの言わばプロパティ群
	//フレーム・ヘッダ内の<mpeg audio version id>
	private String id;
	//フレーム・ヘッダ内の<layer>
	private int layer;
	//フレーム・ヘッダ内の<bitrate index>
	private int bitrate;
	//フレーム・ヘッダ内の<protection bit>　0ならば     true：CRCによるエラーチェックを行う。
	//                                 1ならば     false：CRCによるエラーチェックを行わない。
	private boolean protectionBit;
	//フレーム・ヘッダ内の<sampling frequency>
	private int samplingFrequency;
	//フレーム・ヘッダ内の<padding bit>  1ならば     true
	//                               0ならば     false
	//余白（padding）は、サンプリング周波数とビットレートが適切にある種の整合関係になっていない場合に使用される予備スロット。
	private boolean paddingBit;
	//フレーム・ヘッダ内の<privat bit>　未定義
	//フレーム・ヘッダ内の<channel mode>
	private String channelMode;
	//フレーム・ヘッダ内の<IS: intensity stereo>
	private boolean iSt;
	//フレーム・ヘッダ内の<MS_STEREO: mid side stereo>
	private boolean msSt;
	//フレーム・ヘッダ内の<copyright bit> 0の時は・・・ false
	//                              1の時は・・・ true
	private boolean copyright;
	//フレーム・ヘッダ内の<original/copy bit>　0の時は・・・ false
	//                                   1の時は・・・ true
	private boolean original;
	//フレーム・ヘッダ内の<emphasis>
	private String emphasis;

	//Xingフレームがあるかどうか
	private boolean xing;

	//もしXingフレームがあれば、そのフレーム数　
	private int frameNum;

	//再生時間
	private double playTime;

	//ファイルサイズ
	long fileSize;

	/**
	 * Set once in the constructor; the extension match is case-sensitive, so ".WAV" takes the MP3
	 * path.
	 */
	private boolean isWave = false;

	static long totalTime=0;

	//コンストラクタではフィールド生成の他にパスの指定
	public FrameHeader(String path,String fileName){
		// The path is joined to the file name with no separator added, so a non-empty path must
		// end with one.
		this.path = path;
		this.fileName = fileName;

		//拡張子がMP3なのかWAVEなのかの判断
		if(this.fileName.endsWith(".wav") || this.fileName.endsWith(".wave")){
			this.isWave = true;
		}
	}

	//各種情報をフィールドのフレームヘッダー情報に書き込みを行う。<true>正しくヘッダーを読めた、<false>ヘッダーの読み込みに失敗
	public boolean analyzeFrameHeader(){

		//WAVEファイルの場合はこちら
		if(this.isWave){
			//分析メソッドに そのファイル の サンプリング周波数 と 再生時間 を分析させる。

			return this.analyzeWave(this.path + this.fileName );
		}

		// ビット・ストリーム生成
		BitStream bs = null;
		try {
			// ファイル名はパスの情報も含められる。
			// ビット・ストリーム生成
			bs = new BitStream(this.path + this.fileName);

			//bsからファイルサイズ情報を取得
			this.fileSize = bs.getFileSize();

			// -1 means the file doesn't start with "ID3"; otherwise the pointer is back at 0, so
			// skipTag lands on the first byte after the tag.
			long tagSize = bs.getID3v2TagSize();

			if (tagSize != -1) {
				bs.skipTag(tagSize);
			}

			int i = 0;// 連続した「1」のビット数
			int loopCounter = 0;// 読み込んだビット数（8192ビットまで探す）

			// フレーム・ヘッダのサーチ
			do {
				loopCounter++;

				// ビットが「1」かどうかのチェック(「0」なら連続数を０に戻して次のビットへ)
				byte b = bs.readBitF();
				if (b == 1){
					i++;
				}
				else {
					// continue jumps to the loop condition, so bits that reset the run still count
					// toward the 8192 limit.
					i = 0;
					continue;

				}
				
				// Twelve ones in a row are taken as the frame sync; the header fields follow
				// directly, so each readBitF below consumes exactly one field bit, in header
				// order.
				if (i == 12) {// 「1」が12ビット連続した場合

					// MPEG Audio フレーム・ヘッダが見つかった。
					b = bs.readBitF();

					// ***< mpeg audio id > の処理
					if (b == 1){
						this.id = "MPEG1";
					}
					else if(b == 0){
						this.id = "MPEG2";
					}
					else {
						return false;
					}

					// Layerの処理
					// MEMO
					// 数を使うとき：レイヤ１はMP1、レイヤ2はMP2など、setLayerのときは
					// mpegのIDとペア。つまり、 id:MPEG1==layer:1
					// によって指定される。

					// ここで改めてレイヤを確認する。int型に変換
					int l = (bs.readBitF() * 2) + bs.readBitF();

					// 取得したレイヤの値によって処理を変える。
					if (l == 1)
						this.layer = 3;
					else if (l == 2)
						this.layer = 2;
					else if (l == 3)
						this.layer = 1;
					else {// 該当しないなら失敗
						return false;
					}

					// ***< protection bit >
					b = bs.readBitF();
					if (b == 0){// 0ならばCRCありでtrue
						this.protectionBit = true;
					} else{// 1ならばCRCなしでfalse
						this.protectionBit = false;
					}

					// ***< bitrate index >
					// 見やすくするため、変数lに代入
					l = bs.readBitF() * 8 + bs.readBitF() * 4 + bs.readBitF() * 2
							+ bs.readBitF();

					// 何ビットあるかの処理
					switch (l) {
					// The four bits form an index 0–15, and each case picks kbit/s by layer; for
					// example, index 9 gives 288 for layer 1, 160 for layer 2 and 128 for layer 3.
					// Index 1 is 32 for every layer.
					case 1:
						this.bitrate = 32;
						break;
					case 2:
						if (this.layer == 1) {
							this.bitrate = 64;
						} else if (this.layer == 2) {
							this.bitrate = 48;
						} else if (this.layer == 3) {
							this.bitrate = 40;
						}
						break;
					case 3:
						if (this.layer == 1) {
							this.bitrate = 96;
						} else if (this.layer == 2) {
							this.bitrate = 56;
						} else if (this.layer == 3) {
							this.bitrate = 48;
						}
						break;
					case 4:
						if (this.layer == 1) {
							this.bitrate = 128;
						} else if (this.layer == 2) {
							this.bitrate = 64;
						} else if (this.layer == 3) {
							this.bitrate = 56;
						}
						break;
					case 5:
						if (this.layer == 1) {
							this.bitrate = 160;
						} else if (this.layer == 2) {
							this.bitrate = 80;
						} else if (this.layer == 3) {
							this.bitrate = 64;
						}
						break;
					case 6:
						if (this.layer == 1) {
							this.bitrate = 192;
						} else if (this.layer == 2) {
							this.bitrate = 96;
						} else if (this.layer == 3) {
							this.bitrate = 80;
						}
						break;
					case 7:
						if (this.layer == 1) {
							this.bitrate = 224;
						} else if (this.layer == 2) {
							this.bitrate = 112;
						} else if (this.layer == 3) {
							this.bitrate = 96;
						}
						break;
					case 8:
						if (this.layer == 1) {
							this.bitrate = 256;
						} else if (this.layer == 2) {
							this.bitrate = 128;
						} else if (this.layer == 3) {
							this.bitrate = 112;
						}
						break;
					case 9:
						if (this.layer == 1) {
							this.bitrate = 288;
						} else if (this.layer == 2) {
							this.bitrate = 160;
						} else if (this.layer == 3) {
							this.bitrate = 128;
						}
						break;
					case 10:
						if (this.layer == 1) {
							this.bitrate = 320;
						} else if (this.layer == 2) {
							this.bitrate = 192;
						} else if (this.layer == 3) {
							this.bitrate = 160;
						}
						break;
					case 11:
						if (this.layer == 1) {
							this.bitrate = 352;
						} else if (this.layer == 2) {
							this.bitrate = 224;
						} else if (this.layer == 3) {
							this.bitrate = 192;
						}
						break;
					case 12:
						if (this.layer == 1) {
							this.bitrate = 384;
						} else if (this.layer == 2) {
							this.bitrate = 256;
						} else if (this.layer == 3) {
							this.bitrate = 224;
						}
						break;
					case 13:
						if (this.layer == 1) {
							this.bitrate = 416;
						} else if (this.layer == 2) {
							this.bitrate = 320;
						} else if (this.layer == 3) {
							this.bitrate = 256;
						}
						break;
					case 14:
						if (this.layer == 1) {
							this.bitrate = 448;
						} else if (this.layer == 2) {
							this.bitrate = 384;
						} else if (this.layer == 3) {
							this.bitrate = 320;
						}
						break;

					// With bitrate 0, frameSize below comes out as just the padding value.
					case 0:// free(可変の場合)
						this.bitrate = 0;
						break;

					case 15: // 不正
						// Unlike the other rejections, index 15 does not return; it marks the
						// layer as -1 and parsing continues.
						this.layer = -1;// 失敗を示す-1を格納。
						break;
					default:
						return false;
					}

					// ***< sampling frequency index >
					// 処理内容はlayer,bitrateと同じとする。
					int si = (bs.readBitF() * 2) + bs.readBitF();

					// Index 3 returns false, leaving the fields already decoded in place.
					switch (si) {
					case 0:
						this.samplingFrequency = 44100;
						break;
					case 1:
						this.samplingFrequency = 48000;
						break;
					case 2:
						this.samplingFrequency = 32000;
						break;
					case 3:// 予約値なので失敗
					default:
						return false;
					}

					// ***< padding bit >
					b = bs.readBitF();

					if (b == 1){// 1ならばtrue
						this.paddingBit = true;
					} else {// 0ならばfalse
						this.paddingBit = false;
					}

					// ***<private bit>
					// 未定義なので読み飛ばす

					b = bs.readBitF();

					// ***< channel mode >
					// ステレオ形式の判別
					si = bs.readBitF() * 2 + bs.readBitF();

					switch (si) {
					case 0:
						this.channelMode = "Stereo";
						break;
					case 1:
						this.channelMode = "Joint Stereo";
						break;
					case 2:
						this.channelMode = "Dual Monoral";
						break;
					case 3:
						this.channelMode = "Monoral";
						break;
					default:
						return false;
					}

					// ***< mode extension >
					// 例：01 ＝ IS有効・MS無効、10 ＝ IS無効・MS有効

					si = bs.readBitF() * 2 + bs.readBitF();

					// The two mode-extension bits set both flags: 01 sets iSt only, 10 sets msSt
					// only, 11 sets both.
					switch (si) {
					case 0x00:
						this.iSt = false;
						this.msSt = false;
						break;
					case 0x01:
						this.iSt = true;
						this.msSt = false;
						break;
					case 0x02:
						this.iSt = false;
						this.msSt = true;
						break;
					case 0x03:
						this.iSt = true;
						this.msSt = true;
						break;
					default:
						return false;
					}

					// ***< copyright bit >
					b = bs.readBitF();

					if (b == 0){// 0ならばfalse
						this.copyright = false;
					} else {// 1ならばtrue
						this.copyright = true;
					}
					// ***< original/copy bit >

					b = bs.readBitF();

					if (b == 0){// 0ならばfalse
						this.original = false;
					} else {// 1ならばtrue
						this.original = true;
					}

					// ***< emphasis >
					si = bs.readBitF() * 2 + bs.readBitF();

					// Value 2 falls through to the last branch and also yields "None".
					if (si == 0x00) {
						this.emphasis = "None";
					} else if (si == 0x01) {
						this.emphasis = "50/15 ms";
					} else if (si == 0x03) {
						this.emphasis = "CCIT J.17";
					} else {
						this.emphasis = "None";
					}

					//******SET FINISHED******//

					//Xingフレームのチェック
					//Xingフレームをこの後のことも考え、ここでフィールドに設定しておく

					//フレームサイズを取得するのに、paddingがあるかどうかで結果を変えなければならないので場合分け
					int padding=0;//paddingの値が0ならばそのまま、1ならばインクリメントして計算した値を採用

					// Worked example: 128 kbit/s at 44100 Hz gives 18,432,000 / 44100 = 417 by
					// integer division, or 418 with padding.
					if(this.paddingBit)padding=1;
					// フレームサイズを取得：144 * bitrate * 1000 / samplingFrequency + padding
					long frameSize = 144 * this.bitrate *1000 / this.samplingFrequency + padding;

					// isXing seeks away from the bit reader's position; the byte buffered in
					// readBitF is not used after this point.
					xing = bs.isXing(frameSize);//Xingフレームがあるかどうかをここで確認し、フレーム毎に保持
					// Read only when the marker was found, because getFrameNumber depends on the
					// pointer resting just past "Xing"; otherwise frameNum keeps its earlier
					// value.
					if(xing) this.frameNum = bs.getFrameNumber();
					
					//******Xingの確認 FINISHED******//

					//ここでフィールドの再生時間をセット
					this.setPlayTime();

					// Returns on the first header found; later frames are never examined.
					return true;

				}

			} while (loopCounter <= 8192);

			// フレーム・ヘッダが見つからなかった
			return false;

		} catch (Exception e) {
			// Any exception during parsing, including running past the end of the file, ends as
			// false.
			return false;
		} finally {
			// bsが確実にcloseされる
			try {
				// bs is still null if the BitStream constructor threw.
				if (bs != null) {
					bs.close();
				}
			} catch (Exception e) {
			}

		}
	}

	//AudioSystemを使ったWAVEファイルの分析
	public void analyzeWave(){
		AudioInputStream audioInputStream = null;
		try{
			File soundFile = new File(this.path + this.fileName);
			// The length covers the whole file, header included, and is taken before the stream is
			// opened.
			this.fileSize = soundFile.length();

			//get an AudioInputStream object from this stream
			audioInputStream = AudioSystem.getAudioInputStream(soundFile);
			AudioFormat audioFormat = audioInputStream.getFormat(); //取得できる様々な情報の中でサンプリング周波数とフレームサイズをとる
			// playTime below divides the full file length, header included, by the bytes per
			// second that the format reports.
			this.samplingFrequency = (int)audioFormat.getSampleRate();

	    	// 再生時間を秒単位で得る
	    	this.playTime = (double) this.fileSize / (this.samplingFrequency * audioFormat.getFrameSize());

		}catch(Exception e) {
		} finally{
			try{
				if (audioInputStream != null) {
					audioInputStream.close();
				}
			} catch(IOException ioe){}
		}

	}

	/**
	 * WAVEファイルのヘッダーを直接読む分析メソッド。
	 * @param path 分析するファイルのパス（ファイル名を含む）を渡す。
	 */
	public boolean analyzeWave(String path){
	        RandomAccessFile raf=null;

       try{

        	//ファイル・ポインタの移動を許可する。
        	raf = new RandomAccessFile(path, "r");

           	//全長部分のサイズ取得
        	this.fileSize = raf.length();

        	// Fields are read at fixed offsets: the little-endian sample rate at byte 24, then the
        	// byte rate at byte 28. Byte rate × 8 / 1000 gives kbit/s, so 176400 gives 1411. Play
        	// time divides the whole file length, header included, by the byte rate, so
        	// 10,584,000 bytes at 176400 bytes per second gives 60 s.
        	raf.seek(20);//サンプリングレートの位置（24バイトめ）まで移動
        	// Skipping 4 from offset 20 lands at byte 24. The value is little-endian, so bytes 44
        	// AC 00 00 give 0x44 + 0xAC × 256 = 44100.
        	raf.skipBytes(4);
        	//サンプリングレート
        	this.samplingFrequency = raf.readUnsignedByte() +(raf.readUnsignedByte()<<8)
    	                                   				+(raf.readUnsignedByte()<<16)
    	                                   				+(raf.readUnsignedByte()<<24);
    	    //ビットレート
        	int byteRate = raf.readUnsignedByte() +(raf.readUnsignedByte()<<8)
				   				+(raf.readUnsignedByte()<<16)
				   				+(raf.readUnsignedByte()<<24);
        	this.bitrate = byteRate*8/1000;
        	//再生時間
        	this.playTime = (double)this.fileSize / byteRate;
        	return true;
      } catch (Exception e) {
		return false;
	    } finally{
			// rafが確実にcloseされる
			try {
				raf.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * playTimeを計算してセットする。
	 */
	public void setPlayTime(){
		// <再生時間算出>
    	// 再生時間…全フレームを再生するのに必要な時間。
    	// 再生時間＝全フレーム数×1152 [サンプル/フレーム] ÷ 実際のサンプリング周波数 [サンプル/秒]

    	if(isXing()){
    		// Counts 1152 samples per frame; 10000 frames at 44100 Hz give 11,520,000 / 44100 ≈
    		// 261.2 s.
    		this.playTime = getFrameNum() * 1152.0 / getSamplingFrequency();
    	}
    	else{
    		// Without a Xing count, time is the file's bits over the bitrate, tag included;
    		// 4,000,000 bytes at 128 kbit/s give 32,000,000 / 128,000 = 250 s.
    		this.playTime = ((double)getFileSize()*8) / (getBitrate()*1000);
    	}
    }

		public int getBitrate() {
			return bitrate;
		}

		public String getChannelMode() {
			return channelMode;
		}

		public boolean isCopyright() {
			return copyright;
		}

		public String getEmphasis() {
			return emphasis;
		}

		public String getId() {
			return id;
		}

		public boolean isISt() {
			return iSt;
		}

		public int getLayer() {
			return layer;
		}

		public boolean isMsSt() {
			return msSt;
		}

		public boolean isOriginal() {
			return original;
		}

		public boolean isPaddingBit() {
			return paddingBit;
		}

		public boolean isProtectionBit() {
			return protectionBit;
		}

		public int getSamplingFrequency() {
			return samplingFrequency;
		}

		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}

		public void setChannelMode(String channelMode) {
			this.channelMode = channelMode;
		}

		public void setCopyright(boolean copyright) {
			this.copyright = copyright;
		}

		public void setEmphasis(String emphasis) {
			this.emphasis = emphasis;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setISt(boolean iSt) {
			this.iSt = iSt;
		}

		public void setLayer(int layer) {
			this.layer = layer;
		}

		public void setMsSt(boolean msSt) {
			this.msSt = msSt;
		}

		public void setOriginal(boolean original) {
			this.original = original;
		}

		public void setPaddingBit(boolean paddingBit) {
			this.paddingBit = paddingBit;
		}

		public void setProtectionBit(boolean protectionBit) {
			this.protectionBit = protectionBit;
		}

		public void setSamplingFrequency(int samplingFrequency) {
			this.samplingFrequency = samplingFrequency;
		}



		/**
		 * Set only by the MP3 path; a WAVE analysis leaves it unchanged.
		 */
		public boolean isXing() {
			return xing;
		}

		public int getFrameNum() {
			return frameNum;
		}

		/**
		 * Seconds; stays 0 until an analysis sets it.
		 */
		public double getPlayTime() {
			return playTime;
		}

		public long getFileSize(){
			return this.fileSize;
		}

}
