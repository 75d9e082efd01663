package cern.fesa.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

public class FileUtils
{
    /**
     * @return the whole content of the file, read as UTF-8
     */
    public static String readFile(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the content of the file, written as UTF-8.
     */
    public static void writeFile(File f, String content) throws IOException
    {
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the direct subdirectories of dir, ordered by path; empty when dir does not exist
     */
    public static Set<File> listDirectories(File dir)
    {
        Set<File> directories = new TreeSet<File>();
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null)
        {
            for (File child : children)
            {
                directories.add(child);
            }
        }
        return directories;
    }
}
