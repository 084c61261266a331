/*
 * Builds a Swing window that lists MP3 and WAV files in a table, adds up their playing times and
 * writes their paths to M3U playlists. Files come from a chooser or from a drop onto the table.
 * run analyzes each file through TAG and FrameHeader on a worker thread. It then queues addRow and
 * the appends to the two static vectors onto the event thread, so row i of the table and element i
 * of each vector describe the same file. The calculate and save methods read those vectors by row
 * index, and actionPerformed colours the total label from the result and from is44100.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class JTime extends JFrame implements ActionListener,ItemListener,Runnable,DropTargetListener{
    /**
     * Starts with defaultRowSize blank rows. The clear button replaces it with a fresh model of
     * the same shape.
     */
    DefaultTableModel tm;
    	String [] columns = {"ファイル名","タイトル","ビットレート","サンプリングレート","再生時間"};
	final int columnSize = 7;
	JButton bt,bt2,bc,bc2,fb,bconf,bsave,bsave2;
	JLabel lb,lb2;
	JTable tb;
	JPanel southPanel;
	JFileChooser fch,fch2;
	JCheckBox cb;
	JTextField tf;
        /**
         * Parallel lists filled only on the event thread. Element i of each belongs to the file
         * shown in table row i, which lets selected row indices index them directly. Both are
         * static, and the constructor resets them.
         */
        static Vector tagTable = null;
	static Vector frameHeaderTable = null;
	/**
	 * Mirrors the pregap check box and is read whenever a total is calculated.
	 */
	boolean countPreGap = false;
	/**
	 * Set by both calculate methods and true only if every counted file has a sampling rate of
	 * 44100. actionPerformed reads it afterwards to pick the label colour.
	 */
	boolean is44100 = true;
	/**
	 * Number of placeholder rows already replaced by real rows. addRow uses it while it is below
	 * defaultRowSize, and clearing the table sets it back to zero.
	 */
	int lastIndex = 0;
	final int defaultRowSize = 25;
	/**
	 * Chooses the file source for run: true takes dndFiles from the last drop, false opens the
	 * chooser. Both fields are set just before the worker thread starts.
	 */
	boolean isDnD = false;
	private File[] dndFiles = null;

	public JTime(){

	    tagTable = new Vector();
	    frameHeaderTable = new Vector();

	    // FileChooser
	    fch = new JFileChooser();
            fch.setMultiSelectionEnabled(true);
	    fch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    
	    fch2 = new JFileChooser();
	    fch2.addChoosableFileFilter(new M3UFileFilter());

	    Container contentPane = getContentPane();
	    contentPane.setLayout(new BorderLayout());

	    // Table
	    tm = new DefaultTableModel(columns,defaultRowSize);
	    tb = new JTable(tm);
	    // Drops of file lists onto the table are handled by drop.
	    new DropTarget(tb,DnDConstants.ACTION_LINK,this);
	    JScrollPane sp = new JScrollPane(tb);
	    contentPane.add("Center",sp);
	
	    // Tool Bar
	    JToolBar jt = new JToolBar();
	    contentPane.add("North",jt);

	    // Bottom Panel
	    southPanel = new JPanel();
	    southPanel.setLayout(new FlowLayout());
	    contentPane.add("South",southPanel);

	    // Button
	    Icon iconFD = new ImageIcon("./images/fdopen3b.gif");
	    fb = new JButton(iconFD);
	    fb.setToolTipText("ファイル、ディレクトリを開く");
	    jt.add(fb);
	    fb.addActionListener(this);

	    Icon iconSave = new ImageIcon("./images/miniFDAll.gif");
	    bsave = new JButton(iconSave);
	    bsave.setToolTipText("すべてをm3u形式で保存");
	    jt.add(bsave);
	    bsave.addActionListener(this);

	    Icon iconSave2 = new ImageIcon("./images/miniFDSel.gif");
	    bsave2 = new JButton(iconSave2);
	    bsave2.setToolTipText("選択したファイルをm3u形式で保存");
	    jt.add(bsave2);
	    bsave2.addActionListener(this);

	    jt.addSeparator();
	    Icon iconAll = new ImageIcon("./images/rarrow2.gif");
	    bt = new JButton(iconAll);
	    bt.setToolTipText("全てのファイルで時間を計算");
	    lb = new JLabel();
	    lb.setText("0:00.000");
	    lb.setForeground(Color.blue);
	    southPanel.add(lb);
	    jt.add(bt);

	    Icon iconSel = new ImageIcon("./images/rarrow1.gif");
            bt2 = new JButton(iconSel);
	    bt2.setToolTipText("選択したファイルで時間を計算");
	    jt.add(bt2);

	    bc = new JButton("リセット");
	    southPanel.add(bc);
	    bc.addActionListener(this);
	    
	    jt.addSeparator();
	    Icon iconClear = new ImageIcon("./images/miniGarbage.gif");
	    bc2 = new JButton(iconClear);
	    bc2.setToolTipText("表をクリア");
	    jt.add(bc2);
	    bc2.addActionListener(this);
	    
	    bt2.addActionListener(this);
	    bt.addActionListener(this);
	    
	    jt.addSeparator();
	    JPanel jp = new JPanel();
	    cb = new JCheckBox("プリギャップを加算する");
	    jp.add(cb);
	    cb.addItemListener(this);
	    // Pregap length in whole seconds. Integer.parseInt reads it at calculation time when the
	    // pregap is counted, so non-numeric text then throws there.
	    tf = new JTextField("2");
	    tf.setToolTipText("プリギャップ長を入力");
	    tf.setColumns(2);
	    jp.add(tf);
	    lb2 = new JLabel("秒");
	    lb2.setForeground(Color.black);
	    jp.add(lb2);
	    jt.add(jp);
	}
 
	public static void main(String[] args){
		JTime mt = new JTime();
		
		mt.setTitle("JTime ver 1.13");
		mt.setSize(600,500);
		mt.setVisible(true);
		mt.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		mt.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){System.exit(0);}
		    });
	}

    	/**
    	 * Adds one row for a file and runs on the event thread, posted from run. While blank
    	 * placeholder rows remain, it removes the last blank row and inserts the new row at
    	 * lastIndex, so the table keeps 25 rows until all are filled. For example, the first file
    	 * removes row 24 and goes in at row 0, and lastIndex becomes 1. Later files are appended.
    	 * Only the first five row entries are filled, one per column.
    	 */
    	public void addRow(TAG tag,FrameHeader fh){
		String row[] = new String[columnSize];
		row[0] = tag.getFileName();
		row[1] = tag.getTitle();
		String rate;
		if(fh.isXing()){
		    rate = "VBR";
		}else{
		    rate = "CBR";
		}
		// Gives text such as 128(VBR).
		row[2] = new StringBuffer(Integer.toString(fh.getBitrate())).append("(").append(rate).append(")").toString();
		row[3] = Integer.toString(fh.getSamplingFrequency());
		row[4] = makeTimeString(fh.getPlayTime());
		if(lastIndex < defaultRowSize){
		    tm.removeRow(defaultRowSize -1);
		    tm.insertRow(lastIndex,row);		    
		    lastIndex ++;
		}else{
		    tm.addRow(row);
		}
		Thread.yield();
	}

	/**
	 * Formats seconds as m:ss.mmm, with minutes unpadded and milliseconds truncated, not rounded.
	 * For 75.5 this gives min 1, sec 15 and msec 500, so 1:15.500. For 61.0625 it gives 1:01.062.
	 */
	public String makeTimeString(double time){
		// The cast applies before the division, so this divides the whole seconds as integers.
		int min = (int)time/60;
		int sec = (int)time - min*60;
		String secString;
		
		if(sec<10){
		    secString = new StringBuffer("0").append(sec).toString();
		}else{
		    secString = Integer.toString(sec);
		}

		int msec = (int)((time-min*60-sec)*1000);
		
		String msecString;
		if(msec<10){
		    msecString = new StringBuffer("00").append(msec).toString();
		}else if(msec<100){
		    msecString = new StringBuffer("0").append(msec).toString();
		}else{
		    msecString = Integer.toString(msec);
		}
		return new StringBuffer(Integer.toString(min)).append(":").append(secString).append(".").append(msecString).toString();
	}

    /**
     * Sums playing time over every stored file, whatever is selected, and clears is44100 if any
     * file's sampling rate is not 44100.
     */
    public double calculateAllTime(){
		double totalTime = 0;
		is44100 = true;
		for(int i = 0; i < frameHeaderTable.size(); i++){
		    FrameHeader fh = (FrameHeader)frameHeaderTable.elementAt(i);
		    totalTime += fh.getPlayTime();
		    int samp = fh.getSamplingFrequency();
		    if(samp != 44100 && is44100){
			is44100 = false;
		    }
		    Thread.yield();
		}
		int itemSize = frameHeaderTable.size();
		
		// Adds a pregap only between consecutive tracks, so n files gain (n-1)*preGap. Three files
		// with a pregap of 2 gain 4 seconds, and an empty list gains nothing.
		if(countPreGap){
		    int preGap = Integer.parseInt(tf.getText());
		    totalTime += preGap*itemSize;
		    if(itemSize != 0){
			totalTime -= preGap;
		    }
		}
		return totalTime;
	}

	/**
	 * Indices from frameHeaderTable.size() on are blank placeholder rows, which have no entry and
	 * are skipped.
	 */
	public double calculateSelectedTime(int rows[]){
		double totalTime = 0;
		is44100 = true;
		int itemSize = 0;
		for(int i = 0; i < rows.length; i++){
		    if(rows[i] >= frameHeaderTable.size()){
			continue;
		    }
		    itemSize++;
		    FrameHeader fh = (FrameHeader)frameHeaderTable.elementAt(rows[i]);
		    totalTime += fh.getPlayTime();
		    int samp = fh.getSamplingFrequency();
		    if(samp != 44100 && is44100){
			is44100 = false;
		    }
		}
		// Same pregap rule as calculateAllTime, but it counts only selected rows that hold a file.
		if(countPreGap){
		    int preGap = Integer.parseInt(tf.getText());
		    totalTime += preGap*itemSize;
		    if(itemSize != 0){
			totalTime -= preGap;
		    }
		}
		return totalTime;
	}

	/**
	 * Worker-thread body started by the open button and by drop. Each file is analyzed here, off
	 * the event thread, and only the table and vector updates are posted to the event thread.
	 * Cancelling the chooser ends the method before any file is read.
	 */
	public void run(){
	    File[] files;
	    if(isDnD){
		files = dndFiles;
	    }else{
		int ret = fch.showOpenDialog(null);
		files = fch.getSelectedFiles();
		if(ret != JFileChooser.APPROVE_OPTION){
		    return;
		}
	    }
	    Thread.yield();
	    for(int i = 0; i < files.length; i++){
		File file = files[i];

		// A directory contributes only its direct children, not subfolders. Names are matched
		// against the extensions case-sensitively, so a name ending in .MP3 is skipped.
		if(file.isDirectory()){
		    String[] list = file.list();
		    // The path keeps a trailing slash because TAG and saveM3U join it directly to the file
		    // name.
		    String path = new StringBuffer(file.getPath()).append("/").toString();
		    for(int j = 0; list != null && j < list.length; j++){
			if(list[j].endsWith(".mp3") || list[j].endsWith(".wav") || list[j].endsWith(".wave")){
			    TAG tag = new TAG(path,list[j]);
			    tag.analyzeTAG();
			    FrameHeader fh = new FrameHeader(path,list[j]);
			    fh.analyzeFrameHeader();
			    // The row is added before the entry is stored, both on the event thread, so the
			    // row index and the vector index stay equal.
			    SwingUtilities.invokeLater(new Runnable(){public void run(){
				addRow(tag,fh);
				tagTable.add(tag);
				frameHeaderTable.add(fh);
			    }});
			}
		    }
		    Thread.yield();
		}else{
		    String name = file.getName();
		    String path = new StringBuffer(String.valueOf(file.getParent())).append("/").toString();
		    if(name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".wave")){
			TAG tag = new TAG(path,name);
			tag.analyzeTAG();
			FrameHeader fh = new FrameHeader(path,name);
			fh.analyzeFrameHeader();
			SwingUtilities.invokeLater(new Runnable(){public void run(){
			    addRow(tag,fh);
			    tagTable.add(tag);
			    frameHeaderTable.add(fh);
			}});
		    }else{
			continue;
		    }
		}
		Thread.yield();
	    }
	}
    
	/**
	 * Writes every stored file, in the order it was added, as one path per line. The .m3u
	 * extension is appended unless the name already ends in .m3u or .M3U. Any exception while
	 * writing is shown in a message dialog.
	 */
	public void saveM3U(File file){
	    String path = file.getPath();
	    if(!path.endsWith(".m3u") && !path.endsWith(".M3U")){
		path = new StringBuffer(path).append(".m3u").toString();
	    }
	    PrintWriter pw = null;
	    try{
		pw = new PrintWriter(new BufferedWriter(new FileWriter(path)));
		
		for(int i = 0; i < tagTable.size(); i++){
		    TAG tag = (TAG)tagTable.elementAt(i);
		    pw.println(new StringBuffer(tag.getPath()).append(tag.getFileName()).toString());
		}
	    }catch(Exception e){
		JOptionPane.showMessageDialog(this,e.toString());
	    }finally{
		try{
		    pw.close();
		}catch(Exception e){

		}
	    }
	}

	/**
	 * Writes only the selected rows. Blank placeholder rows are skipped as in calculateSelectedTime.
	 */
	public void saveM3U(File file,int[] rows){
	    String path = file.getPath();
	    if(!path.endsWith(".m3u")&& !path.endsWith(".M3U")){
		path = new StringBuffer(path).append(".m3u").toString();
	    }
	    System.out.println(path);
	    PrintWriter pw = null;
	    try{
		pw = new PrintWriter(new BufferedWriter(new FileWriter(path)));
		
		for(int i = 0; i < rows.length; i++){
		    if(rows[i] >= tagTable.size()){
			continue;
		    }
		    TAG tag = (TAG)tagTable.elementAt(rows[i]);
		    pw.println(new StringBuffer(tag.getPath()).append(tag.getFileName()).toString());
		}
	    }catch(Exception e){
		JOptionPane.showMessageDialog(this,e.toString());
	    }finally{
		try{
		    pw.close();
		}catch(Exception e){

		}
	    }
	}
	
	/**
	 * Dispatches on the source of the event, one branch per button.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == bt){
			double totalTime = calculateAllTime();
			// Times are in seconds: blue below 4500 (75 minutes), yellow below 4800 (80 minutes)
			// and red from there on. Any file whose rate is not 44100 forces red, whatever the
			// length.
			if(!is44100){
			    lb.setForeground(Color.red);
			}else if(totalTime < 4500){
				lb.setForeground(Color.blue);
			}else if(totalTime < 4800){
				lb.setForeground(Color.yellow);
			}else{
				lb.setForeground(Color.red);
			}
		lb.setText(makeTimeString(totalTime));
		} else if (e.getSource() == bt2){
		    int rows[] = tb.getSelectedRows();
		    
		    double totalTime = calculateSelectedTime(rows);
		    // For a selection, blue lasts up to 4440 seconds (74 minutes) inclusive and yellow up
		    // to 4800 inclusive.
		    if(!is44100){
			lb.setForeground(Color.red);
		    }else if(totalTime <= 4440){
			lb.setForeground(Color.blue);
		    }else if(totalTime <= 4800){
			lb.setForeground(Color.yellow);
		    }else{
			lb.setForeground(Color.red);
		    }
		    lb.setText(makeTimeString(totalTime));
		    
		}else if (e.getSource() == bc){
		    // Reset clears only the label, the selection and the rate flag. The stored files
		    // remain.
		    lb.setText("0:00.000");
		    lb.setForeground(Color.blue);
		    tb.clearSelection();
		    is44100 = true;
		}else if (e.getSource() == bc2){
		    // A fresh model restores the blank placeholder rows. The vectors are emptied and
		    // lastIndex returns to zero, so addRow refills from row 0 and row indices keep
		    // matching vector indices.
		    tm = new DefaultTableModel(columns,defaultRowSize);
		    tb.setModel(tm);
		    tagTable.removeAllElements();
		    frameHeaderTable.removeAllElements();
		    lb.setText("0:00.000");
		    lb.setForeground(Color.blue);
		    is44100 = true;
		    lastIndex = 0;
		}else if (e.getSource() == fb){
		    // isDnD must be false before the thread starts, so that run opens the chooser instead
		    // of reusing dropped files.
		    isDnD = false;
		    Thread th = new Thread(this);
		    th.start();
		}else if (e.getSource() == bsave){
		    // Nothing is saved when the dialog is cancelled.
		    int ret = fch2.showSaveDialog(null);
		    File file = fch2.getSelectedFile();
		    if(ret == JFileChooser.APPROVE_OPTION){
			saveM3U(file);
		    }
		}else if (e.getSource() == bsave2){
		    int ret = fch2.showSaveDialog(null);
		    File file = fch2.getSelectedFile();
		    if(ret == JFileChooser.APPROVE_OPTION){
			int[] rows = tb.getSelectedRows();
			saveM3U(file,rows);
		    }
		}
	}
	
	/**
	 * Tracks the check box so the next calculation includes or leaves out the pregap.
	 */
	public void itemStateChanged(ItemEvent e){
	    if(e.getStateChange() == ItemEvent.SELECTED){
		countPreGap = true;
	    }else{
		countPreGap = false;
	    }
	}
	
	/**
	 * The drag callbacks do nothing. Only drop acts.
	 */
	public void dragEnter(DropTargetDragEvent enter){

	}

	public void dragOver(DropTargetDragEvent over){

	}

	public void dropActionChanged(DropTargetDragEvent action){

	}

	public void dragExit(DropTargetEvent exit){

	}

	/**
	 * Acts only on drops that carry a file list. It completes the drop, sets dndFiles and isDnD,
	 * which run reads, and then starts run on a new thread. Exceptions are printed to standard
	 * error.
	 */
	public void drop(DropTargetDropEvent drop){
	    try{
		Transferable transfer = drop.getTransferable();
		if(transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
		    drop.acceptDrop(DnDConstants.ACTION_LINK);
		    java.util.List fileList = (java.util.List)transfer.getTransferData(DataFlavor.javaFileListFlavor);
		    drop.getDropTargetContext().dropComplete(true);
		    dndFiles = (File[]) fileList.toArray(new File[0]);
		    isDnD = true;
		    Thread th = new Thread(this);
		    th.start();
		}
	    }catch(Exception e){
		System.err.println(e);
	    }
	}
}
