import java.io.File;

import javax.swing.filechooser.FileFilter;

//ファイル拡張子を指定するフィルタ
class M3UFileFilter extends FileFilter
{

  //引数のオブジェクトが受け入れる者かどうか調べる
  public boolean accept(File obj)
  {
    String fil = "";

    //objの拡張子を調べる
    if (obj.getPath().lastIndexOf('.') > 0)
    {
      fil = obj.getPath().substring(obj.getPath().lastIndexOf('.') + 1).toLowerCase();
    }
    // Files without an extension are shown only if they are directories. The extension check
    // ignores case.
    if (fil != "")
    {
      return (fil.equals("m3u"));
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
