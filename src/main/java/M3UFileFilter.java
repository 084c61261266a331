import java.io.File;

import javax.swing.filechooser.FileFilter;

//ファイル拡張子を指定するフィルタ
class M3UFileFilter extends FileFilter
{

  //引数のオブジェクトが受け入れる者かどうか調べる
  public boolean accept(File obj)
  {
    String extension = "";

    //objの拡張子を調べる
    if (obj.getName().lastIndexOf('.') > 0)
    {
      extension = obj.getName().substring(obj.getName().lastIndexOf('.') + 1).toLowerCase();
    }
    // Directories are always shown, and files only with the m3u extension. The extension check
    // ignores case.
    if (!obj.isDirectory())
    {
      return (extension.equals("m3u"));
    }
    else
    {
      return obj.isDirectory();
    }
  }

  //説明を返す
  public String getDescription()
  {
    return "m3u File (*.m3u)";
  }

}
