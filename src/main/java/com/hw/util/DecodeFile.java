package com.hw.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.util.ReflectionUtils;

public class DecodeFile {

    // input/output parameters
    private static String uri = "";
    private static String outfile = "";

    private static boolean showKey = true;

    public static void main(String[] args) throws IOException {
        // parse command line options
        for (int i = 0; i < args.length; i++) {
            // -h exits at once, even if other options appear before or after it.
            if (args[i].equals("-h")) {
                displayHelp();
                System.exit(0);
            }
            if (args[i].equals("-i")) {
                // The value follows the flag; a trailing flag with no value throws
                // ArrayIndexOutOfBoundsException.
                uri = args[++i];
            } else if (args[i].equals("-o")) { // output path
                outfile = args[++i];
            } else if (args[i].equals("--hideKey")) {
                showKey = false;
            }
        }

        if (uri.isEmpty()) {
            System.err.println("Required parameter uri not specified.");
            displayHelp();
            System.exit(1);
        }

        // obtain the outputstream
        OutputStream outstream = null;

        try {
            // initializing the streams
            outstream = outfile.isEmpty() ? System.out : new FileOutputStream(outfile);

            Configuration conf = new Configuration();
            FileSystem fs = FileSystem.get(URI.create(uri), conf);

            Path path = new Path(uri);
            ArrayList<Path> paths = listFilesOrdered(fs, path);
            for (Path p : paths) {
                writeUncompressed(fs, p, outstream, conf);
            }
        } finally {
            IOUtils.closeStream(outstream);
        }

    }

    /**
     * Decodes the given file (a sequence file or a file compressed with a
     * compression codec) and writes its contents to the output stream
     * 
     * @param fs the file system holding the file
     * @param f the file to decode
     * @param outStream the stream to write the decoded contents to
     * @param conf the configuration
     * @throws IOException
     */
    public static void writeUncompressed(FileSystem fs, Path f, OutputStream outStream, Configuration conf)
            throws IOException {
        FSDataInputStream dis = null;
        InputStream inStream = null;
        SequenceFile.Reader reader = null;
        byte[] data = null;
        try {
            // an empty file, such as a job's _SUCCESS marker, decodes to nothing
            if (fs.getFileStatus(f).getLen() == 0) {
                return;
            }
            dis = fs.open(f);

            short nextTwoBytes = dis.readShort();
            // a sequence file starts with the three bytes SEQ
            if (nextTwoBytes == 21317 && dis.readByte() == 81) {
                // The reader opens its own stream on the path, so this probe stream is closed
                // first.
                dis.close();

                reader = new SequenceFile.Reader(fs, f, conf);
                // create key and value instances of the file's classes
                Writable key = (Writable) ReflectionUtils.newInstance(reader.getKeyClass(), conf);
                Writable value = (Writable) ReflectionUtils.newInstance(reader.getValueClass(), conf);

                while (reader.next(key, value)) {
                    // if key is printed.
                    if (showKey) {
                        // getBytes uses the platform default charset.
                        data = key.toString().getBytes();
                        outStream.write(data, 0, data.length);
                        // write tab
                        outStream.write(9);
                    }
                    data = value.toString().getBytes();
                    outStream.write(data, 0, data.length);
                    outStream.write(10);
                }
            } else {
                // Up to three bytes were consumed by the probe, so rewind before the codec reads
                // from the start.
                dis.seek(0);

                CompressionCodecFactory factory = new CompressionCodecFactory(conf);
                // The codec is chosen from the file name's extension, not from the content.
                CompressionCodec codec = factory.getCodec(f);
                // Exiting here stops the whole run; output from earlier files has already been
                // written.
                if (codec == null) {
                    System.err.println("No codec found for " + f);
                    System.exit(1);
                }
                inStream = codec.createInputStream(dis);

                // Passing false keeps outStream open, so later files can append to it; main closes
                // it once at the end.
                IOUtils.copyBytes(inStream, outStream, conf, false);
                dis.close();
            }
        } finally {
            if (dis != null) {
                IOUtils.closeStream(dis);
            }
            if (reader != null) {
                IOUtils.closeStream(reader);
            }
            if (inStream != null) {
                IOUtils.closeStream(inStream);
            }
        }
    }

    /**
     * List all the first level files under the given path, ordered by
     * modification time.
     * 
     * @param fs the file system holding the path
     * @param f a directory or a single file
     * @return the files found, or the given path if it is not a directory
     * @throws IOException
     */
    public static ArrayList<Path> listFilesOrdered(FileSystem fs, Path f) throws IOException {
        ArrayList<Path> paths = new ArrayList<Path>();

        // A plain file is returned as the only entry. For a directory, subdirectories are skipped.
        if (fs.getFileStatus(f).isDir()) {
            // path is a directory, list its direct entries
            FileStatus[] statusl = fs.listStatus(f);
            List<FileStatus> statuslist = Arrays.asList(statusl);

            // Sorted oldest first. The sort is stable, so equal times keep listing order. Sorting
            // the Arrays.asList view reorders the backing array in place.
            Collections.sort(statuslist, new Comparator<FileStatus>() {
                public int compare(FileStatus s1, FileStatus s2) {
                    return Long.compare(s1.getModificationTime(), s2.getModificationTime());
                }
            });
            for (FileStatus status : statuslist) {
                if (!status.isDir()) {
                    paths.add(status.getPath());
                }
            }
        } else {
            paths.add(f);
        }
        return paths;
    }

    public static void displayHelp() {
        System.out.println("usage: java com.hw.util.DecodeFile -i <uri> [-o <outfile> --hideKey]");
        System.out.println("where,");
        System.out.println("    uri is the directory location of files or individual file to decode");
        System.out.println("    outfile is the file to write the decoded output, optional. default stdout");
        System.out.println("    hideKey to hide keys in sequence files, optional. default false");
    }

}
