/*
 * Checks FileBrowserFragment.sortFiles on real entries in a temporary folder. One helper writes
 * files with a set size and modification time. Another wraps every entry in a FileInfo, sorts the
 * list with an order code and returns the names in their new order. The single test runs codes 0
 * to 3 over the same five entries.
 */
package com.obdarel.filemanager.fragment;

import com.obdarel.filemanager.utils.FileInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The list's sort orders: folders first, then name, newest, largest or extension. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserFragmentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes size zero bytes and then sets the modification time, so the size and newest orders
     * have known values to compare.
     */
    private File file(String name, int size, long modified) throws Exception {
        File file = new File(dir.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        file.setLastModified(modified);
        return file;
    }

    private List<String> sorted(int sortBy) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        // listFiles gives no set order, so any order seen in the result comes from sortFiles
        // alone.
        for (File file : dir.getRoot().listFiles()) {
            list.add(new FileInfo(file));
        }
        FileBrowserFragment.sortFiles(list, sortBy);
        List<String> names = new ArrayList<String>();
        for (FileInfo info : list) {
            names.add(info.getFileName());
        }
        return names;
    }

    @Test
    public void sortsFoldersFirstThenByTheChosenOrder() throws Exception {
        file("b.pdf", 30, 1000000000L);
        file("A.zip", 10, 3000000000L);
        file("c.doc", 20, 2000000000L);
        file("d.pdf", 20, 2000000000L);
        // By name "zfolder" would come last, so its first place in every list shows that folders
        // lead whatever the code.
        new File(dir.getRoot(), "zfolder").mkdir();
        assertEquals(Arrays.asList("zfolder", "A.zip", "b.pdf", "c.doc", "d.pdf"), sorted(0));
        // Code 1 is newest first: A.zip at 3000000000, then c.doc and d.pdf tied at 2000000000 and
        // kept in name order, then b.pdf.
        assertEquals(Arrays.asList("zfolder", "A.zip", "c.doc", "d.pdf", "b.pdf"), sorted(1));
        // Code 2 is largest first: 30 bytes, then the two 20-byte files in name order, then 10.
        assertEquals(Arrays.asList("zfolder", "b.pdf", "c.doc", "d.pdf", "A.zip"), sorted(2));
        // Code 3 goes by extension, doc before pdf before zip, with the two pdf files in name
        // order.
        assertEquals(Arrays.asList("zfolder", "c.doc", "b.pdf", "d.pdf", "A.zip"), sorted(3));
    }
}
