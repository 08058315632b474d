/*
 * Static file helpers for copying, moving, deleting, ZIP extraction, HTTP download and saving
 * Android Bundles to files. saveBundleToFile writes four header bytes, then a four-byte XOR
 * checksum from getCRC, then the marshalled Parcel, and keeps the previous file as path + "_".
 * readBundleFromFile and readBundleFromMemory accept that layout or a bare marshalled Parcel.
 * crcCache holds the checksum last written for each path so an unchanged bundle is not rewritten,
 * and deleteFileWthBackup clears that entry. downloadUrl resets the shared cancelled flag when it
 * starts and polls it under the class lock, so cancelCurrentDownload stops whichever download is
 * running; most methods report failure as false or null rather than throwing.
 */
package com.qualavik.appframework.animation;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 <STRONG>파일 처리용 유틸 클래스</STRONG><br/><br/>
 */
public class FileUtils {
    // 슈퍼 번들 파일 헤더 정보
    static byte[] magicHeader = new byte[] { 85, 6, 22, 54 };
    // 파일마다의 CRC 정보를 저장한다.
    static HashMap<String, byte[]> crcCache = new HashMap<String,byte[]>();
    // 다운로드를 중단할 것인가
    static boolean cancelled = false;

    // 직전 발생했던 파일 에러
    static String lastError = null;

    /*
     현재 다우로드를 취소한다.
     */
    public static void cancelCurrentDownload()
    {
        // Uses the same class lock that downloadUrl takes when it resets and polls the flag, so a
        // running download sees the change when it next checks.
        synchronized(FileUtils.class)
        {
            cancelled = true;
        }
    }

    /*
    Crc 값을 확인해서 처리한다. 값이 다른 경우에는 false 를 리턴하고 로그를 남긴다.
     */
    public static boolean checkCRC(byte[] data, int offset)
    {
        boolean ret = true;

        // The checksum is always computed over the bytes from index 8 to the end, which is the
        // payload after the header and stored checksum in the saved layout; offset only chooses
        // where the four stored bytes are read for comparison.
        byte[] crc = getCRC(data, 8);

        // A difference in any one of the four bytes marks the data invalid, and offset+3 must lie
        // inside data or an ArrayIndexOutOfBoundsException is thrown.
        if (crc[0] != data[offset] || crc[1] != data[offset+1] || crc[2] != data[offset+2] || crc[3] != data[offset+3])
        {
            if (AppLog.canLog) AppLog.writeLog("Invalid Bundle File!!");

            ret = false;
        }

        return ret;
    }

    /*
    주어진 파일(디렉토리)를 복사한다.
     */
    public static boolean copy(File src, File dst)
    {
        // ret becomes true only if the try block finishes; in the directory branch the results of
        // the nested copies are not checked, so a directory copy returns true even when some
        // children fail.
        boolean ret = false;

        if (AppLog.canLog) AppLog.writeLog("Copy File - Src : " + src.getAbsolutePath() + ", Dst : " + dst.getAbsolutePath());

        InputStream in = null;
        OutputStream out = null;
        try
        {
            // 디렉토리 복사인 경우에는 재귀적으로 처리한다.
            if (src.isDirectory())
            {
                // mkdir creates only the last path component, so the parent of dst must already
                // exist; the recursion then fills the new directory one entry at a time.
                if (dst.exists() == false) dst.mkdir();
                // If list fails and returns null, files.length throws, which the catch turns into
                // a false result.
                String[] files = src.list();

                for (int i=0;i<files.length;i++)
                {
                    copy(new File(src, files[i]), new File(dst, files[i]));
                }
            }
            else
            {
                in = new FileInputStream( src );
                out = new FileOutputStream( dst );

                // Copies in 1 KB chunks until read signals the end of the stream.
                byte[] buf = new byte[1024];
                int read;
                while( (read = in.read(buf)) > 0 )
                {
                    out.write(buf, 0, read);
                }
                if (AppLog.canLog) AppLog.writeLog("Copy File - Succeeded");
            }

            ret = true;
        }
        catch(Exception ex)
        {
            if (AppLog.canLog) AppLog.writeLog("Copy File - Failed : " + ex.toString());
        }
        finally
        {
            // Each stream is closed in its own try and close errors are ignored, so a failure
            // closing one stream does not skip closing the other.
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ex)
                {

                }
            }
            if(out != null)
            {
                try
                {
                    out.close();
                }
                catch (Exception ex)
                {

                }
            }
        }

        return ret;
    }

    public static boolean copy(String srcPath, String dstPath)
    {
        // Path-string form of the File overload; directories are copied recursively in the same
        // way.
        return copy(new File(srcPath), new File(dstPath));
    }

    /*
     * 지정된 크기의 빈 파일을 생성한다.
     */
    public static boolean createEmptyFile(String filePath, long size)
    {
        RandomAccessFile file = null;
        // Any existing file is removed first so setLength starts from a new file; when there is no
        // file, delete just returns false.
        new File(filePath).delete();

        try
        {
            file = new RandomAccessFile(filePath, "rw");
            // setLength extends the file to size bytes; RandomAccessFile leaves the contents of
            // the extended part undefined, so this reserves space rather than writing zeros.
            file.setLength(size);
        }
        catch (Throwable e)
        {

        }

        if (file != null)
        {
            try
            {
                file.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Success is judged only by the resulting length, not by whether an exception occurred:
        // with size 0 the call returns true even if the file could not be created, because a
        // missing file has length 0.
        return getFileSize(filePath) >= size;
    }

    /*
    파일의 삭제를 수행한다.
     */
    public static boolean deleteDirectory(File path)
    {
        // The contents are removed first because File.delete fails on a non-empty directory;
        // subdirectories recurse, files are deleted directly, and those results are ignored.
        if (path.exists())
        {
            File[] files = path.listFiles();
            // listFiles returns null for a plain file or on an I/O error, in which case only the
            // path itself is deleted, so this also removes single files.
            if (files != null)
            {
                if (files.length > 0)
                {
                    for (File file : files)
                    {
                        if (file.isDirectory())
                        {
                            deleteDirectory(file);
                        }
                        else
                        {
                            file.delete();
                        }
                    }
                }
            }
        }

        // The result reflects only the top-level delete: it is false when the path does not exist
        // or when something inside could not be removed.
        return path.delete();
    }

    public static boolean deleteDirectory(String path)
    {
        File directory = new File(path);
        return deleteDirectory(directory);
    }

    /*
     * 지정된 파일을 삭제한다.
     */
    public static boolean deleteFile(String filePath)
    {
        // A null path is answered with false instead of letting File throw.
        if (filePath == null) return false;

        return new File(filePath).delete();
    }

    /*
     * 지정된 파일과 백업 복사본까지 함께 삭제한다.
     */
    static public boolean deleteFileWthBackup(String filePath)
    {
        boolean ret = deleteFile(filePath);
        // The backup that saveBundleToFile keeps is path + "_" and is removed with the main file;
        // its own result is ignored.
        deleteFile(filePath+"_");
        // A later save of the same content must write the file again.
        crcCache.remove(filePath);
        return ret;
    }

    /*
        HTTP Url로 부터 파일을 다운로드 한다.
     */

    public static boolean downloadUrl(String urlPath, String targetPath, long[] downloadSize)
    {
        String targetDir;
        long received = 0;
        InputStream is = null;
        FileOutputStream fos = null;
        boolean success = true;

        // The shared flag is reset when the download starts, so a cancelCurrentDownload call made
        // before this point does not affect this download.
        synchronized (FileUtils.class)
        {
            cancelled = false;
        }

        // targetPath must contain '/', otherwise substring receives -1 and throws before any
        // network work starts; for example "/data/x/a.bin" gives the directory "/data/x".
        targetDir = targetPath.substring(0, targetPath.lastIndexOf('/'));
        makeDirectory(targetDir);

        // Bytes are written to targetPath + ".tmp" and moved to targetPath only on success, so an
        // interrupted download is not left under the final name.
        String newFilePath = targetPath+".tmp";

        try
        {
            byte[] buf = new byte[8*1024];
            int leng;

            URL url = new URL(urlPath);
            URLConnection conn = url.openConnection();
            // Connecting and each read time out after 10 seconds (10*1000 ms); a stalled read
            // throws and follows the failure path.
            conn.setConnectTimeout(10*1000);
            conn.setReadTimeout(10*1000);

            is = conn.getInputStream();
            fos = new FileOutputStream(newFilePath);

            while((leng = is.read(buf, 0, buf.length)) != -1)
            {
                // The flag is checked once per received chunk of up to 8 KB, so cancellation takes
                // effect at the next chunk; the thrown exception sends it down the same path as
                // any other failure.
                synchronized(FileUtils.class)
                {
                    if (cancelled) throw new Exception("Cancelled");
                }

                if (leng > 0)
                {
                    fos.write(buf, 0, leng);
                    received += leng;
                }
            }

            if (AppLog.canLog) AppLog.writeLog("Download Succeeded");
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            FileUtils.setLastError(e.toString());
            if (AppLog.canLog) AppLog.writeLog("Download Failed : " + urlPath + "/" + e.getMessage());

            // A failed or cancelled download adds nothing to the caller's total.
            received = 0;
            success = false;
        }
        finally
        {
            safeCloseOutputStream(fos);
            safeCloseInputStream(is);
        }

        // downloadSize is an optional one-element accumulator; locking on the array lets several
        // concurrent downloads add to the same counter.
        if (downloadSize != null)
        {
            synchronized (downloadSize)
            {
                downloadSize[0] += received;
            }
        }

        if (success)
        {
            // 성공적으로 다운로드 한 경우는 tmp 파일을 saveDir 밑으로 move 한다.
            move(newFilePath, targetPath);
        }
        else
        {
            // 다운로드 실패한 경우는 디렉토리도 함께 제거한다.
            deleteDirectory(targetDir);
        }

        return success;
    }

    /*
     * ZIP 파일에서 특정 파일을 추출한다.
     */
    public static boolean extractFileFromZip(ZipFile zipFile, String name, String destPath, boolean overwrite)
    {
        boolean ret = true;

        File destFile = new File(destPath);
        if (overwrite || destFile.exists() == false) // 기존의 파일이 없거나 덮어쓰기 옵션 처리인 경우는 추출을 진행한다.
        {
            ZipEntry entry = zipFile.getEntry(name);
            // A name that is not in the archive returns false without creating destPath, while an
            // extraction skipped because the file already exists returns true.
            if (entry == null) ret = false;
            else
            {
                byte[] buf = new byte[8*1024];
                int nRead;
                InputStream is = null;
                FileOutputStream fos = null;

                try
                {
                    is = zipFile.getInputStream(entry);
                    // FileOutputStream truncates an existing destination, which is how overwrite
                    // replaces the old content.
                    fos = new FileOutputStream(destFile);

                    while((nRead = is.read(buf, 0, buf.length)) > 0) {
                        fos.write(buf, 0, nRead);
                    }
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                    ret = false;
                }
                finally
                {
                    safeCloseInputStream(is);
                    safeCloseOutputStream(fos);
                }
            }
        }

        return ret;
    }

    public static String extractFileName(String filePath)
    {
        // Example: "a/b/c.txt" gives "c.txt"; a path without any '/' gives "" rather than the
        // whole string.
        int ix = filePath.lastIndexOf('/');
        String fileName = "";
        if (ix == -1)
        {
            fileName = "";
        }
        else
        {
            fileName = filePath.substring(ix + 1);
        }

        return fileName;
    }

    public static String extractFilePath(String filePath)
    {
        // Example: "a/b/c.txt" gives "a/b"; a path without any '/' gives "".
        int ix = filePath.lastIndexOf('/');
        String filePathOnly = "";
        if (ix == -1)
        {
            filePathOnly = "";
        }
        else
        {
            filePathOnly = filePath.substring(0, ix);
        }

        return filePathOnly;
    }

    public static byte[] extractZipEntryDataFromZip(ZipFile zipFile, ZipEntry entry)
    {
        // The buffer is sized from the uncompressed size recorded for the entry; getSize returns
        // -1 when that size is unknown, and new byte[-1] then throws outside the try block.
        int totalLen = (int)entry.getSize();
        byte[] ret = new byte[totalLen];

        int nRead;
        InputStream is = null;

        try
        {
            is = zipFile.getInputStream(entry);
            int position = 0;
            // A single read may return fewer bytes than requested, so the loop keeps reading until
            // the buffer is full or the stream ends; a stream shorter than getSize leaves the tail
            // of the array as zeros.
            while(true)
            {
                int remaining = totalLen - position;
                nRead = is.read(ret, position, remaining);
                if (nRead > 0)
                {
                    position += nRead;
                    if (position < totalLen)
                    {
                        continue;
                    }
                }

                break;
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            ret = null;
        }
        finally
        {
            safeCloseInputStream(is);
            safeCloseOutputStream(null);
        }

        return ret;
    }

    public static boolean extractZipEntryFromZip(ZipFile zipFile, ZipEntry entry, String destPath, boolean overwrite)
    {
        boolean ret = true;

        File destFile = new File(destPath);
        if (overwrite || destFile.exists() == false) // 기존의 파일이 없거나 덮어쓰기 옵션 처리인 경우는 추출을 진행한다.
        {
            byte[] buf = new byte[8*1024];
            int nRead;
            InputStream is = null;
            FileOutputStream fos = null;

            try
            {
                is = zipFile.getInputStream(entry);
                fos = new FileOutputStream(destFile);

                while((nRead = is.read(buf, 0, buf.length)) > 0) {
                    fos.write(buf, 0, nRead);
                }
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                ret = false;
            }
            finally
            {
                safeCloseInputStream(is);
                safeCloseOutputStream(fos);
            }
        }

        return ret;
    }

    /*
         * ZIP 파일로 부터 데이터를 추출한다.
         */
    public static boolean extractZipFile(String zipPath, String destPath)
    {
        boolean ret = true;

        // The destination is wiped and recreated, so extraction always starts from an empty
        // directory; mkdir needs the parent of destPath to exist.
        deleteDirectory(destPath);
        File dir = new File(destPath);
        dir.mkdir();

        String path;
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(zipPath);

            // Canonical paths resolve ".." and symbolic links; basePrefix ends in a separator so
            // that a sibling such as /data/out2 does not pass the prefix test for /data/out.
            String baseCanonicalPath = dir.getCanonicalPath();
            String basePrefix = baseCanonicalPath.endsWith(File.separator) ? baseCanonicalPath : baseCanonicalPath + File.separator;

            Enumeration<? extends ZipEntry> entryEnum = zipFile.entries();
            while(entryEnum.hasMoreElements())
            {
                ZipEntry entry = entryEnum.nextElement();

                path = destPath + "/" + entry.getName();

                String entryCanonicalPath = new File(path).getCanonicalPath();
                // An entry whose resolved path falls outside the destination, such as "../x",
                // aborts the whole extraction, and entries already written stay on disk.
                if (!entryCanonicalPath.equals(baseCanonicalPath) && !entryCanonicalPath.startsWith(basePrefix))
                {
                    throw new Exception("Zip Error!!");
                }

                // Directory entries are created with mkdirs, but file entries are written
                // directly, so a file whose parent directory no earlier entry created fails to
                // open and aborts extraction.
                if (entry.isDirectory())
                {
                    makeDirectory(path);
                }
                else // 파일인 경우는 우선 추출을 수행한다.
                {
                    if (!extractZipEntryFromZip(zipFile, entry, path, true))
                    {
                        throw new Exception("Zip Error!!");
                    }
                }
            }
        }
        catch(Throwable e)
        {
            // Any failure, including the path check, gives false and the exception is discarded.
            ret = false;
        }

        safeCloseZipFile(zipFile);

        return ret;
    }

    /*
     * 파일 존재 여부를 확인한다.
     */
    static public boolean fileExists(String path)
    {
        if (path == null) return false;

        File targetFile = new File(path);

        // Existence is judged by length, so a missing file and an existing empty file both give
        // false.
        return targetFile.length() > 0;
    }

    /*
    crc 값을 구한다.
     */
    public static byte[] getCRC(byte[] data, int start)
    {
        // Bytes are XORed into four lanes by position modulo 4: data {1,2,3,4,5} from start 0
        // gives {1^5, 2, 3, 4} = {4, 2, 3, 4}.
        byte[] ret = new byte[] { 0, 0, 0, 0 };

        int nDataSize = data.length - start;

        for (int i=0;i<nDataSize;i++)
        {
            byte c = data[i + start];
            ret[i%4] ^= c;
        }

        return ret;
    }

    /*
     * 주어진 파일의 크기를 구한다.
     */
    public static long getFileSize(String path)
    {
        // File.length returns 0 for a missing file, so callers cannot tell a missing file from an
        // empty one here.
        File file = new File(path);
        return file.length();
    }

    /*
     * 마지막 에러 문자열을 가져온다.
     */
    public static synchronized String getLastError()
    {
        // Synchronized on the class like setLastError, so a reader sees the latest message stored
        // by a failed download.
        return lastError;
    }

    /*
    디렉토리를 생성한다.
     */
    static public boolean makeDirectory(String path)
    {
        boolean ret = false;
        try
        {
            // mkdirs also creates missing parents, but returns false when the directory already
            // exists, so false does not always mean failure.
            ret = new File(path).mkdirs();
        }
        catch (Throwable ex)
        {

        }

        return ret;
    }

    /*
     * 파일을 이동시킨다.(디렉토리 이동도 가능)
     */
    public static boolean move(File src, File dst)
    {
        boolean ret = false;

        if (AppLog.canLog) AppLog.writeLog("Move File - Src : " + src.getAbsolutePath() + ", Dst : " + dst.getAbsolutePath());

        InputStream in = null;
        OutputStream out = null;
        try
        {
            // 디렉토리 이동인 경우에는 재귀적으로 처리한다.
            if (src.isDirectory())
            {
                if (dst.exists() == false) dst.mkdir();
                String[] files = src.list();

                for (int i=0;i<files.length;i++)
                {
                    // Children are moved one at a time; their results are not checked, the emptied
                    // src directory is left in place, and the directory case returns true.
                    move(new File(src, files[i]), new File(dst, files[i]));
                }
                ret = true;
            }
            else
            {
                // A single file is moved only through renameTo, whose result becomes the return
                // value; whether it works depends on the platform, and a move between file systems
                // may fail.
                if (src.renameTo(dst))
                    ret = true;
            }
        }
        catch(Exception ex)
        {

        }
        finally
        {
            safeCloseInputStream(in);
            safeCloseOutputStream(out);
        }

        return ret;
    }

    public static boolean move(String srcPath, String dstPath)
    {
        return move(new File(srcPath), new File(dstPath));
    }

    /**
        주어진 파일에서 슈퍼 번들 정보를 읽어들인다.
     */
    public static Bundle readBundleFromFile(ClassLoader loader, String path)
    {
        Bundle ret = null;

        if (AppLog.canLog) AppLog.writeLog("readBundleFromFile : " + path + " Size : " + getFileSize(path));

        // The Parcel comes from the pool and is recycled in finally after readBundleFromStream has
        // produced the Bundle.
        Parcel parcel = Parcel.obtain();
        FileInputStream is = null;

        try
        {
            File file = new File(path);
            // The file length decides how many bytes are read, and the int cast limits this to
            // files under 2 GB.
            int totalLen = (int)file.length();
            is = new FileInputStream(file);

            ret = readBundleFromStream(loader, parcel, is, totalLen);
        }
        catch(Throwable e)
        {
            if (AppLog.canLog) AppLog.writeLog("readBundleFromFile : " + path + " - Failed : " + e.toString());
        }
        finally
        {
            if (parcel != null) parcel.recycle();
        }

        // The stream is closed after the finally block; this line is also reached on failure
        // because the catch swallows the error.
        safeCloseInputStream(is);

        return ret;
    }


    public static Bundle readBundleFromMemory(ClassLoader loader, Parcel parcel, byte[] buf)
    {
        Bundle ret;

        // 헤더와 CRC 가 붙은 번들 파일인지 확인한다.
        if (buf.length < 8 ||
                buf[0] != magicHeader[0] || buf[1] != magicHeader[1] ||
                buf[2] != magicHeader[2] || buf[3] != magicHeader[3] )
        {
            // Data without the header, or shorter than 8 bytes, is treated as a plain marshalled
            // Parcel with no checksum check.
            parcel.unmarshall(buf, 0, buf.length);
            // The position must go back to 0 after unmarshall so that readBundle starts from the
            // first byte.
            parcel.setDataPosition(0);
            ret = parcel.readBundle(loader);
        }
        else
        {
            // crc 정보 체크
            boolean dataValid = checkCRC(buf, 4);

            // On a checksum mismatch the method returns null, the same value a caller gets from a
            // failed read.
            if (dataValid == false)
            {
                ret = null;
            }
            else
            {
                // Skips the four header bytes and the four checksum bytes, so only the payload
                // written by saveBundleToFile is unmarshalled.
                parcel.unmarshall(buf, 8, buf.length - 8);
                parcel.setDataPosition(0);
                ret = parcel.readBundle(loader);
            }
        }

        return ret;
    }

    public static Bundle readBundleFromStream(ClassLoader loader, Parcel parcel, InputStream input, int totalLen) throws IOException {

        // Reads up to totalLen bytes and loops because one read may return fewer; if the stream
        // ends early, the rest of buf stays zero and is still parsed.
        byte[] buf = new byte[totalLen];
        int position = 0;
        int nRead;
        while((nRead = input.read(buf, position, buf.length-position)) > 0)
        {
            position += nRead;
            if (position >= totalLen) break;
        }

        return readBundleFromMemory(loader, parcel, buf);
    }

    public static byte[] readFromFile(String path)
    {
        byte[] ret = null;
        File file = new File(path);
        // For an empty or missing file (length 0) the method returns null without opening
        // anything.
        int totalLen = (int)file.length();

        if (totalLen != 0)
        {
            InputStream is = null;

            try
            {
                is = new FileInputStream(file);
                byte[] data = new byte[totalLen];
                int nRead = 0;
                int position = 0;

                while(true)
                {
                    nRead = is.read(data, position, totalLen - position);
                    if (nRead > 0)
                    {
                        position += nRead;
                        if (position < totalLen) continue;
                    }
                    break;
                }

                // 읽기가 끝까지 성공한 경우에만 결과로 사용한다.
                ret = data;
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }

            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Throwable e)
                {

                }
            }
        }

        return ret;
    }

    /*
     *  확장자를 변경한다.
     */
    public static String replaceExtName(String str, String ext)
    {
        String result = str;

        String strLC = str.toLowerCase();
        // Only the text after the last dot is replaced and the dot is kept: "photo.JPG" with "png"
        // gives "photo.png", and a name without a dot is returned unchanged.
        int ix = strLC.lastIndexOf(".");
        if (ix != -1)
        {
            result = result.substring(0, ix+1) + ext;
        }

        return result;
    }

    /**
     * Closes a stream that is not null and drops the IOException, so finally blocks can close
     * several resources without nested try blocks.
     */
    public static void safeCloseInputStream(InputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            } catch (IOException e)
            {}
        }
    }

    public static void safeCloseOutputStream(OutputStream os)
    {
        if (os != null)
        {
            try
            {
                os.close();
            } catch (IOException e)
            {}
        }
    }

    /**
     * Unlike the stream helpers, this one prints the stack trace of a close failure.
     */
    public static void safeCloseZipFile(ZipFile zipFile)
    {
        if (zipFile != null)
        {
            try
            {
                zipFile.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /*
        번들 자료를 주어진 파일로 저장한다.
     */
    static public boolean saveBundleToFile(Bundle bundle, String path)
    {
        boolean ret = false;

        // 마지막으로 저장한 내용과 CRC 가 같으면 저장하지 않는다.
        if (AppLog.canLog) AppLog.writeLog("saveBundleToFile : " + path);

        Parcel parcel = null;
        byte[] buf = null;
        byte[] crc = null;

        try
        {
            parcel = Parcel.obtain();
            // The bundle is marshalled to raw bytes, and the checksum covers only these payload
            // bytes, which matches what checkCRC recomputes from offset 8 of the written file.
            bundle.writeToParcel(parcel, 0);
            buf = parcel.marshall();
            crc = getCRC(buf, 0);
            if (crc == null)
            {
                throw new Exception("No CRC!!");
            }
        }
        catch(Throwable e)
        {
            // Any marshalling failure recycles the parcel and returns false.
            if (parcel != null) parcel.recycle();
            return false;
        }

        // The comparison is against the in-memory cache, not the file on disk, so the first save
        // of a path after the process starts always writes; a matching checksum returns false, the
        // same as a failed write.
        byte[] crcLast = crcCache.get(path);
        if (crcLast != null &&
            crc[0] == crcLast[0] && crc[1] == crcLast[1] &&
            crc[2] == crcLast[2] && crc[3] == crcLast[3])
        {
            if (AppLog.canLog) AppLog.writeLog("No Modifcation : " + path);
            ret = false;
            if (parcel != null) parcel.recycle();
        }
        else
        {
            // 백업 파일을 우선 생성한다.

            deleteFile(path+"_");
            // The current file is renamed to the backup path + "_" before the new one is written,
            // so a failed write leaves the previous version in the backup; move's result is
            // ignored, for example when there is no current file.
            FileUtils.move(path, path+"_");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                fos.write(magicHeader);
                fos.write(crc);
                fos.write(buf);
                fos.flush();
                // sync forces the bytes to the storage device before the cache is updated, so a
                // cached checksum stands for data that reached the disk.
                fos.getFD().sync();
                fos.close();

                crcCache.put(path, crc);
                ret = true;
            } catch (IOException e)
            {
                // Removing the entry makes the next call write again instead of skipping the
                // bundle as unchanged.
                crcCache.remove(path);
            }

            if (parcel != null) parcel.recycle();

            // Closes fos when write threw before close was reached; after a successful close,
            // closing a FileOutputStream again has no further effect.
            safeCloseOutputStream(fos);
        }

        return ret;
    }

    /**
        입력 스트림의 내용을 파일로 저장한다.
     */
    static public boolean saveStreamToFile(InputStream is, String filePath)
    {
        boolean ret = false;
        FileOutputStream fos = null;

        try
        {
            // The caller keeps ownership of is: it is read to the end but not closed here.
            fos = new FileOutputStream(filePath);

            byte[] buf = new byte[2*1024];
            int nLen;

            // Copies in 2 KB chunks until read returns -1 at the end of the stream.
            while((nLen = is.read(buf, 0, buf.length)) > 0) {
                fos.write(buf, 0, nLen);
            }

            ret = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        safeCloseOutputStream(fos);

        return ret;
    }

    /**
     * Synchronized on the class so that downloadUrl failures on other threads and getLastError see
     * one consistent value.
     */
    public static synchronized void setLastError(String msg)
    {
        lastError = msg;
    }

    /*
     * 주어진 바이트 버퍼를 이용해서 파일을 생성한다.
     * 파일이 이미 존재하면 새로운 버퍼내용으로 재설정된다.
     * 전체 수행이 성공하면 true 를 리턴한다.
     */
    public static boolean writeFileFromBuffer(String filePath, byte[] buffer)
    {
        boolean			ret = true;
        File			newFile = new File(filePath);
        FileOutputStream fos = null;

        try
        {
            // createNewFile matters only for a missing file; for an existing file it returns
            // false, and the FileOutputStream below truncates it.
            newFile.createNewFile();

            fos = new FileOutputStream(newFile);

            fos.write(buffer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ret = false;
        }

        // A failing close also turns the result false.
        if (fos != null)
        {
            try
            {
                fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }

    public static boolean writeFileString(String filePath, String str)
    {
        boolean ret;
        byte[] data = null;

        try
        {
            // The text is encoded as UTF-8, a charset every Java platform must support, so the
            // catch below is not expected to run.
            data = str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return false;
        }

        File targetFile = new File(filePath);
        FileOutputStream fos = null;
        try
        {
            targetFile.createNewFile();
            fos = new FileOutputStream(targetFile);

            fos.write(data);
            ret = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ret = false;
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }

    public static boolean writeToFile(String path, byte[] buffer)
    {
        boolean ret = false;

        FileOutputStream fos = null;

        try
        {
            // Writes like writeFileFromBuffer but without createNewFile, and a failed close does
            // not change the result.
            fos = new FileOutputStream(path);
            fos.write(buffer);

            ret = true;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            ret = false;
        }

        if (fos != null) { try { fos.close(); } catch (IOException e) { } }

        return ret;
    }

}
