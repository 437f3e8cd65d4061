/*
 * Saves a response body to disk. newFile takes the name from setName, else the last path segment
 * of the name the response headers give, else a timestamped "file_<millis>.download". It then
 * places the file in the set directory, created if needed, or makes a temp file. parse opens that
 * file, writes the body into it and closes both the file stream and the body.
 */
package tormeren.adapter;

import tormeren.Headers;
import tormeren.ResponseBody;
import tormeren.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * Download file to disk.
 *
 */
public class RespBodyFile implements RespBodyAdapter<File>
{
  private File    dir;
  private String  name;

//visible methods ____________________________________________________________||

  public RespBodyFile setDir(File dir){
    this.dir= dir;
    return this;
  }

  public RespBodyFile setDir(Object dirname){
    return setDir(new File(dirname.toString()));
  }

  public RespBodyFile setName(Object name){
    this.name= name.toString();
    return this;
  }

  /**
   * Splits off the text after the last dot only when that dot comes after the last path separator.
   * Examples: "dir/a.tar.gz" gives {"dir/a.tar","gz"}; ".bashrc" gives {"","bashrc"};
   * "v1.2/readme" gives {"v1.2/readme",""}.
   */
  public static String[] baseNameExt(String name)
  {
    int pos = name.lastIndexOf('.');
    int lastSep= Math.max( name.lastIndexOf('/'), name.lastIndexOf('\\'));
    String basename="";
    String ext="";
    if (pos > lastSep) {
      if (pos  > 0)
          basename= name.substring(0, pos);
      ext= name.substring(pos+1);
    }
    else{
      basename= name;
    }
    return new String[]{basename,ext};
  }

  private static String lastSegment(String name)
  {
    // Drops any directory part of the header's name, so "../x/report.pdf" becomes "report.pdf"; an
    // empty, "." or ".." segment returns null, which sends newFile to the timestamped name.
    int pos= Math.max( name.lastIndexOf('/'), name.lastIndexOf('\\'));
    String n= name.substring(pos+1).trim();
    if (n.isEmpty() || n.equals(".") || n.equals(".."))
        return null;
    return n;
  }

  public File newFile(Headers headers)
  throws IOException
  {
    String fileName= name;
    if ( fileName == null) {
      //get file name from response
      fileName= headers.getFileName();
      if ( fileName != null) {
        fileName= lastSegment(fileName);
      }
      if ( fileName == null) {
        fileName= "file_" + System.currentTimeMillis() + ".download";
      }
    }
    if ( dir != null) {
      dir.mkdirs();
      return new File(dir, fileName);
    }
    else {
      String[] parts= baseNameExt(fileName);
      // Example: "report.pdf" becomes a temp file named "report_<random>.pdf". The prefix needs three
      // characters, so "a.csv" gives "a__<random>.csv".
      String prefix= parts[0]+"_";
      while (prefix.length() < 3)
          prefix+= "_";
      return File.createTempFile(prefix, "." +parts[1]);
    }
  }

  @Override
  public File parse(ResponseBody body)
  throws Exception
  {
    File file;
    OutputStream out=null;
    //read and write to file
    try {
      file= newFile(body.headers);
      out = new BufferedOutputStream(new FileOutputStream(file));
      body.writeTo(out);
    }
    finally {
      // Closing out first flushes the buffered bytes; body is closed even when newFile or the
      // write throws.
      IOUtils.closeQuietly(out);
      body.close();
    }
    return file;
  }

}
