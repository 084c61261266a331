/*
 * Writes small MP3 and WAV files byte by byte in a temporary folder, loads them into a fresh JTime
 * the way a drop does, and checks the table, the total label and its colour, and saved playlists.
 * The byte builders set only the header fields the parsers read and leave everything else zero.
 * Each expected time can therefore be worked out from the file size and a few header values. The
 * last tests call FrameHeader, TAG, M3UFileFilter and makeTimeString directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the main window as main() builds it, on MP3 and WAV files that the tests write
 * themselves, then checks the parsers that the window rests on.
 */
public class JTimeTest {
	/**
	 * A fresh directory is made before each test and deleted after it, so file names never collide
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// MPEG-1 Layer III, 128 kbit/s, 44100 Hz
	static final byte[] FRAME = {(byte)0xFF, (byte)0xFB, (byte)0x90, 0x64};

	File album, cbr, vbr, wav, other;
	/**
	 * Ends in a slash because FrameHeader and TAG take the folder and the bare file name as
	 * separate arguments.
	 */
	String dir;
	JTime w;

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot().getPath() + "/";
		album = tmp.newFolder("album");
		// 2000 bytes at 128 kbit/s give 2000 * 8 / 128000 = 0.125 s, the time in the a.mp3 row.
		cbr = write(new File(album, "a.mp3"), 2000, FRAME, id3v1("First Song", "2001", "nice"));
		// This text file and d.ogg, which holds a valid frame, must both stay out of the table, so
		// loading goes by extension and not by content.
		write(new File(album, "notes.txt"), 10, new byte[0], new byte[0]);
		// With a Xing count, time comes from frames: 1000 * 1152 / 44100 = 26.122 s.
		vbr = write(tmp.newFile("b.mp3"), 2000, cat(FRAME, xing(1000)), new byte[0]);
		// 8900 bytes / 176400 bytes per second = 0.050 s; the whole file size counts, header
		// included.
		wav = write(tmp.newFile("c.wav"), 8900, wavHeader(44100, 2, 16), new byte[0]);
		other = write(tmp.newFile("d.ogg"), 2000, FRAME, new byte[0]);
		w = new JTime();
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** head at the start, tail at the end, zero bytes between them. */
	static File write(File f, int size, byte[] head, byte[] tail) throws Exception {
		// size must be at least head.length and tail.length; where they overlap, tail wins.
		byte[] b = new byte[size];
		System.arraycopy(head, 0, b, 0, head.length);
		System.arraycopy(tail, 0, b, size - tail.length, tail.length);
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
		return f;
	}

	static void put(byte[] b, int at, String s) {
		// Copies s.length() bytes, which equals the encoded length only for the single-byte
		// strings used here.
		System.arraycopy(s.getBytes(), 0, b, at, s.length());
	}

	static byte[] id3v1(String title, String year, String comment) {
		// ID3v1 layout: TAG, a 30-byte title, artist, album, a 4-byte year and the comment at
		// fixed offsets, with the genre byte last.
		byte[] b = new byte[128];
		put(b, 0, "TAG");
		put(b, 3, title);
		put(b, 33, "Artist A");
		put(b, 63, "Album X");
		put(b, 93, year);
		put(b, 97, comment);
		b[127] = 17;
		return b;
	}

	/** 32 bytes of side information, then the Xing marker, flags and a frame count. */
	static byte[] xing(int frames) {
		byte[] b = new byte[44];
		put(b, 32, "Xing");
		b[39] = 0x0F;
		// The frame count is big-endian in bytes 40 to 43.
		for (int i = 0; i < 4; i++) b[40 + i] = (byte)(frames >>> (24 - 8 * i));
		return b;
	}

	static byte[] wavHeader(int rate, int channels, int bits) {
		byte[] b = new byte[44];
		put(b, 0, "RIFF");
		put(b, 8, "WAVEfmt ");
		// fmt chunk length 16, format tag 1 and the channel count, as little-endian fields with
		// only the low byte set; the RIFF and data sizes stay zero.
		int[] fmt = {16, 0, 0, 0, 1, 0, channels, 0};
		for (int i = 0; i < 8; i++) b[16 + i] = (byte)fmt[i];
		int byteRate = rate * channels * bits / 8;
		for (int i = 0; i < 4; i++) {
			b[24 + i] = (byte)(rate >>> (8 * i));
			b[28 + i] = (byte)(byteRate >>> (8 * i));
		}
		b[32] = (byte)(channels * bits / 8);
		b[34] = (byte)bits;
		put(b, 36, "data");
		return b;
	}

	/** What drop() hands the loader, then the loader itself. */
	void load(File... files) throws Exception {
		Field f = JTime.class.getDeclaredField("dndFiles");
		f.setAccessible(true);
		f.set(w, files);
		w.isDnD = true;
		w.run();
		// run() parses on the test thread; the empty invokeAndWait waits for the table updates it
		// queued on the event thread.
		SwingUtilities.invokeAndWait(() -> {});
	}

	void loadAll() throws Exception {
		// The album folder is expanded, and its a.mp3 lands in row 0, ahead of b.mp3 and c.wav.
		load(album, vbr, wav, other);
	}

	Object cell(int row, int col) {
		return w.tb.getModel().getValueAt(row, col);
	}

	@Test
	public void loadsFilesAndFolder() throws Exception {
		boolean[] offEventThread = {false};
		w.tm.addTableModelListener(e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
		loadAll();
		assertFalse(offEventThread[0]);
		// Only three files load, but the model keeps blank placeholder rows, such as row 3.
		assertEquals(25, w.tb.getModel().getRowCount());
		String[][] rows = {
			{"a.mp3", "First Song", "128(CBR)", "44100", "0:00.125"},
			{"b.mp3", null, "128(VBR)", "44100", "0:26.122"},
			{"c.wav", null, "1411(CBR)", "44100", "0:00.050"},
		};
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < 5; c++) assertEquals(rows[r][c], cell(r, c));
		}
		assertNull(cell(3, 0));
		assertEquals(3, JTime.frameHeaderTable.size());
	}

	@Test
	public void totalOfAllWithPregapAndColour() throws Exception {
		loadAll();
		w.bt.doClick();
		// 0.125 + 26.1224 + 0.0505 = 26.2979 s, truncated to milliseconds.
		assertEquals("0:26.297", w.lb.getText());
		assertEquals(Color.blue, w.lb.getForeground());
		w.cb.doClick();
		w.bt.doClick();
		// With the pregap box ticked, three tracks gain 4 s, two seconds for each track after the
		// first.
		assertEquals("0:30.297", w.lb.getText());

		load(write(tmp.newFile("long.mp3"), 2000, cat(FRAME, xing(176100)), new byte[0]));
		w.bt.doClick();
		// long.mp3 is appended: 176100 * 1152 / 44100 = 4600.163 s, plus 26.298 s and three 2 s
		// gaps, gives 4632.461 s = 77:12.461.
		assertEquals("77:12.461", w.lb.getText());
		assertEquals(Color.yellow, w.lb.getForeground());

		load(write(tmp.newFile("e.wav"), 8900, wavHeader(48000, 2, 16), new byte[0]));
		w.bt.doClick();
		// e.wav adds 8900 / 192000 = 0.046 s and one more 2 s gap, which turns the label red.
		assertEquals(Color.red, w.lb.getForeground());
	}

	@Test
	public void totalOfSelection() throws Exception {
		loadAll();
		w.tb.setRowSelectionInterval(0, 0);
		w.tb.addRowSelectionInterval(2, 2);
		w.bt2.doClick();
		assertEquals("0:00.175", w.lb.getText());
		// A blank placeholder row adds neither time nor a pregap.
		w.tb.addRowSelectionInterval(5, 5);
		w.cb.doClick();
		w.bt2.doClick();
		// Rows 0 and 2 give 0.1755 s, and the two real rows add a single 2 s gap.
		assertEquals("0:02.175", w.lb.getText());
		assertEquals(Color.blue, w.lb.getForeground());
	}

	@Test
	public void resetAndClear() throws Exception {
		loadAll();
		w.tb.setRowSelectionInterval(1, 1);
		w.bt2.doClick();
		// bc resets the label and the selection but leaves tagTable holding its three entries.
		w.bc.doClick();
		assertEquals("0:00.000", w.lb.getText());
		assertEquals(0, w.tb.getSelectedRowCount());
		assertEquals(3, JTime.tagTable.size());

		w.bc2.doClick();
		// bc2 empties the rows but keeps 25 of them, so the next load starts again at row 0.
		assertEquals(25, w.tb.getModel().getRowCount());
		assertNull(cell(0, 0));
		load(wav);
		assertEquals("c.wav", cell(0, 0));
		w.bt.doClick();
		assertEquals("0:00.050", w.lb.getText());
	}

	@Test
	public void savesM3U() throws Exception {
		loadAll();
		// "all" has no extension, so .m3u is added; one path per line, in table order.
		w.saveM3U(new File(tmp.getRoot(), "all"));
		assertEquals(Arrays.asList(album.getPath() + "/a.mp3", dir + "b.mp3", dir + "c.wav"),
			Files.readAllLines(new File(dir + "all.m3u").toPath()));

		// Paths follow the order of the index array, and a name already ending in .m3u is not
		// extended again.
		w.saveM3U(new File(dir + "sel.m3u"), new int[] {2, 0});
		assertEquals(Arrays.asList(dir + "c.wav", album.getPath() + "/a.mp3"),
			Files.readAllLines(new File(dir + "sel.m3u").toPath()));
		assertFalse(new File(dir + "sel.m3u.m3u").exists());
	}

	@Test
	public void m3uFilter() throws Exception {
		M3UFileFilter filter = new M3UFileFilter();
		assertTrue(filter.accept(new File(album, "list.m3u")));
		assertTrue(filter.accept(new File(album, "LIST.M3U")));
		assertFalse(filter.accept(cbr));
		assertTrue(filter.accept(album));
		assertTrue(filter.accept(tmp.newFolder("my.music")));
		assertFalse(filter.accept(tmp.newFile("plain")));
	}

	/**
	 * The timeout makes a scan stuck in the 0xFF-filled tag fail instead of hanging.
	 */
	@Test(timeout = 10000)
	public void frameHeaderAfterId3v2Tag() throws Exception {
		// 00 00 02 01 gives 267 bytes with the header; 1 bits in the tag must be skipped.
		byte[] tag = new byte[267];
		Arrays.fill(tag, (byte)0xFF);
		put(tag, 0, "ID3");
		// Version 3, revision 0, flags 0, then four 7-bit size bytes: 2 * 128 + 1 = 257.
		byte[] size = {3, 0, 0, 0, 0, 2, 1};
		System.arraycopy(size, 0, tag, 3, size.length);
		write(tmp.newFile("t.mp3"), 2000, cat(tag, cat(FRAME, xing(1000))), new byte[0]);
		FrameHeader fh = new FrameHeader(dir, "t.mp3");
		assertTrue(fh.analyzeFrameHeader());
		assertEquals(3, fh.getLayer());
		assertEquals(128, fh.getBitrate());
		assertTrue(fh.isXing());
		assertEquals(1000, fh.getFrameNum());
		assertEquals(1000 * 1152.0 / 44100, fh.getPlayTime(), 1e-9);
		assertEquals("None", fh.getEmphasis());

		// A file shorter than its first frame ends the Xing search at end of file.
		write(tmp.newFile("short.mp3"), 300, FRAME, new byte[0]);
		fh = new FrameHeader(dir, "short.mp3");
		assertTrue(fh.analyzeFrameHeader());
		assertFalse(fh.isXing());
	}

	@Test
	public void noFrameHeaderInZeroBytes() throws Exception {
		write(tmp.newFile("z.mp3"), 1100, new byte[0], new byte[0]);
		FrameHeader fh = new FrameHeader(dir, "z.mp3");
		assertFalse(fh.analyzeFrameHeader());
		assertEquals(0, fh.getBitrate());
		assertEquals(0.0, fh.getPlayTime(), 0);
	}

	@Test
	public void wavHeaderFields() throws Exception {
		write(tmp.newFile("m.wav"), 4410, wavHeader(22050, 1, 16), new byte[0]);
		FrameHeader fh = new FrameHeader(dir, "m.wav");
		assertTrue(fh.analyzeFrameHeader());
		assertEquals(22050, fh.getSamplingFrequency());
		// 44100 bytes per second * 8 / 1000 = 352.8, truncated to 352 kbit/s.
		assertEquals(352, fh.getBitrate());
		assertEquals(4410.0 / (22050 * 2), fh.getPlayTime(), 1e-9);

		// It starts with RIFF but is shorter than the 44-byte header, so parsing fails.
		write(tmp.newFile("cut.wav"), 20, "RIFF".getBytes(), new byte[0]);
		assertFalse(new FrameHeader(dir, "cut.wav").analyzeFrameHeader());
	}

	@Test
	public void id3v1Fields() throws Exception {
		TAG tag = new TAG(album.getPath() + "/", "a.mp3");
		assertTrue(tag.analyzeTAG());
		assertEquals("Artist A", tag.getArtist());
		assertEquals("Album X", tag.getAlbum());
		assertEquals("2001", tag.getYear());
		assertEquals("nice", tag.getComment());

		// 100 bytes is too short for a 128-byte ID3v1 block, so the title stays null.
		write(tmp.newFile("s.mp3"), 100, "TAG".getBytes(), new byte[0]);
		tag = new TAG(dir, "s.mp3");
		assertFalse(tag.analyzeTAG());
		assertNull(tag.getTitle());
	}

	@Test
	public void makeTimeStringTruncates() {
		// Extra digits are cut, not rounded: 59.9999 gives 0:59.999 rather than 1:00.000, and
		// minutes never roll over into hours.
		assertEquals("2:05.045", w.makeTimeString(125.0456));
		assertEquals("0:59.999", w.makeTimeString(59.9999));
		assertEquals("75:00.000", w.makeTimeString(4500));
	}
}
