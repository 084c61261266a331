/*
 * Reads the ID3v1 tag stored in the last 128 bytes of an MP3 file and holds its text fields for
 * the table and playlist code. The constructor marks .wav and .wave names, for which analyzeTAG
 * reads nothing and the fields stay null. For other files, analyzeTAG must run before the getters
 * return tag text.
 */
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class TAG{
	private String path;
	private String fileName;
	/**
	 * Offset from the end of the file. The field sizes below add up to that block:
	 * 3+30+30+30+4+30+1 = 128.
	 */
	final private int tagIndex = -128;
	final private int tagSize = 3;
	final private int titleSize = 30;
	final private int artistSize = 30;
	final private int albumSize = 30;
	final private int yearSize = 4;
	final private int commentSize = 30;
	final private int genreSize = 1;
	private String title;
	private String artist;
	private String album;
	private String year;
	private String comment;
	private String genre;
	/**
	 * A single buffer of the largest field size is reused for every field read.
	 */
	private int maxSize = 30;
	private boolean isWave = false;
	

	public TAG(String path,String fileName){
		this.path = path;
		this.fileName = fileName;
		if(fileName.endsWith(".wav")||fileName.endsWith(".wave")){
			isWave = true;
		}
	}

	public boolean analyzeTAG(){
		if(isWave){
			return true;
		}else{
			RandomAccessFile raf = null;
			try{
				raf=new RandomAccessFile(new StringBuffer(path).append(fileName).toString(),"r");
				long position = raf.length();
				position += tagIndex;
				// A file shorter than 128 bytes cannot hold the tag block.
				if(position<0){
					System.err.println("File Size Error");
					return false;
				}
				raf.seek(position);
				byte[] buffer = new byte[maxSize];
				raf.read(buffer,0,tagSize);
				String tag = buffer2String(buffer,tagSize);
					
				// Returns false when the "TAG" marker is absent and after an exception. True is
				// returned for WAV files and after a tag is read.
				if(tag.equals("TAG")){
					raf.read(buffer,0,titleSize);
					title=buffer2String(buffer,titleSize);
					raf.read(buffer,0,artistSize);
					artist=buffer2String(buffer,artistSize);
					raf.read(buffer,0,albumSize);
					album=buffer2String(buffer,albumSize);
					raf.read(buffer,0,yearSize);
					year=buffer2String(buffer,yearSize);
					raf.read(buffer,0,commentSize);
					comment=buffer2String(buffer,commentSize);
					raf.read(buffer,0,genreSize);
					genre=buffer2String(buffer,genreSize);
					return true;
				}else{
					return false;
				}
				
			}catch(Exception e){
				
			}finally{
				try{
					raf.close();
				}catch(Exception e){
		
				}
			}
			return false;
		}
	}
	
	/**
	 * Decodes the first size bytes with the JDK's JISAutoDetect charset, which detects among
	 * Japanese encodings. The trim also removes NUL padding, since trim drops every character up
	 * to a space.
	 */
	private String buffer2String(byte[] buffer,int size){
		String text = null;
		try{
			text=new String(buffer,0,size,"JISAutoDetect");
		}catch(UnsupportedEncodingException e){
			
		}
		return text.trim();
	}
	
	public String getFileName(){return fileName;}
	public String getTitle(){return title;}
	public String getArtist(){return artist;}
	public String getAlbum(){return album;}
	public String getYear(){return year;}
	public String getComment(){return comment;}
	public String getGenre(){return genre;}
	public String getPath(){return path;}
}
