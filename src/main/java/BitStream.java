/*
 * Opens an audio file for random access and hands it to a header parser one bit at a time, most
 * significant bit first. It also finds an ID3v2 tag and a "Xing" marker. The constructor only
 * records whether the file starts with "ID3". getID3v2TagSize stores the tag length that skipTag
 * and isXing depend on, so it must run before them. isXing leaves the file pointer just past the
 * marker, which is where getFrameNumber reads.
 */
import java.io.IOException;
import java.io.RandomAccessFile;

class BitStream {

	RandomAccessFile raf;
	private String path;
	String bitStream;
	int index;
	long size;
	boolean isID3V2=false;
	long tagSize=0;

	BitStream(String path)throws IOException{
		this.path = path;
		bitStream = null;
		index = 0;

		//RandomAccessFileとしてMP3ファイルを開く
		this.raf = new RandomAccessFile(this.path,"r");
		this.size = raf.length();//ファイルのサイズを取得
		raf.seek(0);//ファイル・ポインタを先頭に

		//ID3v2タグがついているかどうかの判断
		byte[] buffer = new byte[3];
		this.raf.read(buffer,0,3);
		String header = new String (buffer);
		// The three bytes are decoded with the platform default charset before being compared with
		// "ID3".
		if (header.equals("ID3")) this.isID3V2 = true;
		else this.isID3V2 = false;

		this.raf.seek(0);//ファイル・ポインタを先頭に

	}

	byte readBit()throws IOException{
		if (bitStream == null || this.index >= bitStream.length()){
			bitStream = Integer.toBinaryString(this.raf.read());
			this.index = 0;

			// toBinaryString drops leading zeros, so byte 5 gives "101"; padding makes it
			// "00000101" so that index walks all eight bits.
			int bitLength = bitStream.length();
			if(bitLength < 8){
				StringBuffer sb = new StringBuffer();
				for(int i = 0;i < (8 - bitLength);i++){
					sb.append("0");
				}
				sb.append(bitStream);
				bitStream = sb.toString();
			}
		}
		byte b = Byte.parseByte(bitStream.substring(this.index , this.index + 1));
		this.index++;
		return b;
	}

	/**
	 * Buffer for readBitF only; count starts at -1 so the first call loads a byte. readBit keeps
	 * its own buffer, so mixing the two readers skips bytes.
	 */
	byte bits;
	int count = -1;

	byte readBitF()throws IOException{
	    if(count >= 8 || count < 0 ){
	        bits = (byte)raf.read();
	        count = 0;
	    }
	    byte bit = (bits & 128) == 0 ? (byte)0 : (byte)1; // 最上位ビット(1000 0000)を取り出す
	    // The shift moves the next bit into the top position; for 0xA0 successive calls return 1,
	    // 0, 1, 0.
	    bits <<= 1;
	    count++;
	    return bit;
	}

	boolean isXing(long frameSize)throws IOException{
		raf.seek(this.tagSize + 4);//Xingフレームのヘッダ情報は4バイトなのでビットストリームはこの位置から始まる
		StringBuffer sb = new StringBuffer();
		for(int i = 0;i < 4; i++){
			sb.append((char)raf.read());
		}

		//4文字ずつずらしながら「Xing」文字列を探す
		while(raf.getFilePointer() <= (frameSize + this.tagSize) && raf.getFilePointer() < this.size){
			if(sb.toString().equals("Xing")){

				return true;
			}
			sb.delete(0,1);
			sb.append((char)raf.read());
		}
		return false;
	}

	int getFrameNumber()throws IOException{
		this.raf.skipBytes(4);
		// After skipping four bytes, reads a big-endian 32-bit count; bytes 00 00 27 10 give
		// 10000.
		return (this.raf.readUnsignedByte() << 24) + (this.raf.readUnsignedByte() << 16) + (this.raf.readUnsignedByte() << 8) + this.raf.readUnsignedByte();
	}

	long getFileSize()throws IOException{
		return this.raf.length();
	}

	void close()throws IOException{
		this.raf.close();
	}

	long getID3v2TagSize()throws IOException{
		if(!this.isID3V2)return -1;

		raf.seek(6);
		byte buffer[] = new byte[4];
		this.raf.read(buffer, 0, 4);
		// Each size byte carries seven bits, and 10 accounts for the tag header; bytes 00 00 02 01
		// give 256 + 1 + 10 = 267. The seek back to 0 lets skipTag count from the file start.
		this.tagSize = ((buffer[0] & 0x7F)<<21) + ((buffer[1] & 0x7F)<<14) + ((buffer[2] & 0x7F) << 7) + (buffer[3] & 0x7F) + 10;
		raf.seek(0);

		return this.tagSize;
	}

	void skipTag(long tagSize)throws IOException{
		this.raf.skipBytes((int)tagSize);
	}

}
