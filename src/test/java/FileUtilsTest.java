/*
 * Checks the FileUtils deletion helpers on files made in a JUnit temporary folder, which the rule
 * creates before each test and deletes afterwards.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void RemoveTempDirsRemovesAFolderWithASubFolder() throws Exception {
		File dir = folder.newFolder("a", "b");
		new File(dir, "c.pdf").createNewFile();
		// The path given is the parent a, so the non-empty tree a/b/c.pdf has to go for the
		// assertion to hold.
		FileUtils.RemoveTempDirs(new File(folder.getRoot(), "a"));
		assertFalse(new File(folder.getRoot(), "a").exists());
	}

	@Test
	public void RemoveTempDirsWithSuffixRemovesOnlyThoseFiles() throws Exception {
		File pdf = folder.newFile("a.pdf");
		File txt = folder.newFile("a.txt");
		// With a suffix, only names ending in it are deleted, so a.txt must survive.
		FileUtils.RemoveTempDirs(folder.getRoot(), ".pdf");
		assertFalse(pdf.exists());
		assertTrue(txt.exists());
	}

	@Test
	public void RemoveFileRemovesAFile() throws Exception {
		File file = folder.newFile("a.pdf");
		FileUtils.RemoveFile(file.getPath());
		assertFalse(file.exists());
	}
}
