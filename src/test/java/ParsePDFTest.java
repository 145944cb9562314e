/*
 * Drives ParsePDF end to end. MakePDF and TrackDataPDF build small PDFs, and RunMain runs main
 * while capturing stdout. The tests check the printed track data and the copies main writes,
 * reading the copies back through Text. The last two tests call the string checks directly.
 * RunMain restores System.out in a finally block, so a failing main cannot leave output redirected
 * for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParsePDFTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Makes a PDF with a page for each text, given as raw content-stream text operators, and a filled rectangle on each page. */
	File MakePDF(String... pages) throws Exception {
		PDDocument doc = new PDDocument();
		for (String text : pages) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDPageContentStream content = new PDPageContentStream(doc, page);
			// The filled rectangle emits an re operator, which MainWritesACopyWithoutText looks
			// for to confirm that non-text drawing survives.
			content.fillRect(50, 50, 100, 20);
			content.beginText();
			content.setFont(PDType1Font.HELVETICA, 12);
			// The text is written verbatim, so callers give full operator syntax; the newline
			// keeps it apart from the ET written next.
			content.appendRawCommands(text + "\n");
			content.endText();
			content.close();
		}
		File pdf = folder.newFile();
		doc.save(pdf.getPath());
		doc.close();
		return pdf;
	}

	/** Track data on page 1 shown with Tj, on page 2 with a TJ array, beside other text. */
	File TrackDataPDF() throws Exception {
		// Page 1 mixes a plain label with ~1=ABC, while page 2 splits ${2DEF}$ across a TJ array
		// with a kerning number; the expected 2:2DEF means the pieces are read as one string.
		return MakePDF("72 700 Td (Name) Tj 0 -20 Td (~1=ABC) Tj", "72 700 Td [(${2) -5 (DEF}$)] TJ");
	}

	String RunMain(File pdf) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			ParsePDF.main(new String[] { pdf.getPath() });
		} finally {
			System.setOut(stdout);
		}
		// ISO-8859-1 maps each byte to one char, so any captured bytes become a string without
		// decoding errors.
		return out.toString("ISO-8859-1");
	}

	String Text(PDDocument doc) throws Exception {
		return new PDFTextStripper().getText(doc);
	}

	@Test
	public void MainPrintsTrackDataOfEveryPageAndNothingElse() throws Exception {
		// Clearing zTmp under java.io.tmpdir first makes main start from an empty work folder.
		FileUtils.RemoveTempDirs(new File(System.getProperty("java.io.tmpdir"), "zTmp"));
		// The expected output is 2, a tilde, then page:data pairs joined by commas; each data is
		// the track digit plus its characters, so ~1=ABC on page 1 gives 1:1ABC.
		assertEquals("2~1:1ABC,2:2DEF", RunMain(TrackDataPDF()));
	}

	@Test
	public void MainPrintsNODATAWithoutTrackData() throws Exception {
		assertEquals("NODATA", RunMain(MakePDF("72 700 Td (Hello world) Tj")));
		ParsePDF parsePDF = new ParsePDF();
		parsePDF.pdfFile = folder.newFile();
		// An empty file is not a PDF, so reading it is expected to throw IOException.
		assertThrows(IOException.class, parsePDF::GetAllMagDataFromPDF);
	}

	@Test
	public void MainWritesACopyWithoutText() throws Exception {
		String copy = FileUtils.CreateTempDirs() + "WithOutText.pdf";
		// Deleting any old copy first means the load below passes only if this run of main wrote
		// the file.
		FileUtils.RemoveFile(copy);
		RunMain(TrackDataPDF());
		PDDocument doc = PDDocument.load(copy);
		try {
			assertEquals(2, doc.getNumberOfPages());
			// trim absorbs the line breaks the stripper emits even for pages with no text.
			assertEquals("", Text(doc).trim());
			PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
			PDFStreamParser parser = new PDFStreamParser(page.getContents().getStream());
			parser.parse();
			boolean shape = false;
			for (Object token : parser.getTokens()) {
				shape |= token instanceof PDFOperator && ((PDFOperator) token).getOperation().equals("re");
			}
			assertTrue(shape);
		} finally {
			doc.close();
		}
	}

	@Test
	public void MainWritesACopyWithTrackDataBlanked() throws Exception {
		// This copy is expected under the TMPDIR environment variable; it keeps ordinary text and
		// blanks only the track data.
		String copy = System.getenv("TMPDIR") + "/zencode.pdf";
		FileUtils.RemoveFile(copy);
		RunMain(TrackDataPDF());
		PDDocument doc = PDDocument.load(copy);
		try {
			String text = Text(doc);
			assertTrue(text.contains("Name"));
			assertFalse(text.contains("ABC"));
			assertFalse(text.contains("DEF"));
		} finally {
			doc.close();
		}
		// A second run with other content, here with both tracks in a single Tj, must overwrite
		// the same file, shown by Address appearing.
		RunMain(MakePDF("72 700 Td (~1ABC~2DEF) Tj 0 -20 Td (Name) Tj 0 -20 Td (Address) Tj"));
		doc = PDDocument.load(copy);
		try {
			assertTrue(Text(doc).contains("Address"));
		} finally {
			doc.close();
		}
	}

	@Test
	public void ValidateAndGetMagDataAcceptsEachFormAndRejectsOthers() {
		ParsePDF parsePDF = new ParsePDF();
		// Each pair is an input and the GetTrackData result it should leave: the track digit, then
		// the data, newline-ended; surrounding spaces and an = after the digit are dropped.
		String[][] accepted = { { "~1ABC", "1ABC\n" }, { " ~2=ABC ", "2ABC\n" }, { "~C0&B;3;XYZ", "3XYZ\n" },
				{ "${1ABC}$", "1ABC\n" }, { "C02XYZ", "2XYZ\n" }, { "~1", "1\n" } };
		for (String[] form : accepted) {
			assertTrue(form[0], parsePDF.ValidateAndGetMagData(form[0]));
			assertEquals(form[1], parsePDF.GetTrackData());
		}
		// Track 4 is rejected in every form, as are markers that lack their digit or separators.
		for (String text : new String[] { "~4ABC", "~C0&B;4;XYZ", "${4ABC}$", "C04XYZ", "Hello", "~", "~C0&B1", "C0" }) {
			assertFalse(text, parsePDF.ValidateAndGetMagData(text));
		}
	}

	@Test
	public void IsMagDataToBeRemovedMatchesEitherWay() {
		ParsePDF parsePDF = new ParsePDF();
		String[] list = { "Name", "~1=ABC" };
		// Matching works in both directions: the text may be a piece of a list entry (~1=) or may
		// contain one (x ~1=ABC y).
		assertTrue(parsePDF.IsMagDataToBeRemoved(list, "~1="));
		assertTrue(parsePDF.IsMagDataToBeRemoved(list, "x ~1=ABC y"));
		assertFalse(parsePDF.IsMagDataToBeRemoved(list, "Other"));
		// An empty entry must still not match, though every string contains the empty string.
		assertFalse(parsePDF.IsMagDataToBeRemoved(new String[] { "~1=ABC", "" }, "Other"));
	}
}
