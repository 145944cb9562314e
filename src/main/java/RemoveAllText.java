/*
 * Loads a PDF with PDFBox, rewrites every page's content stream without its text-showing
 * operators, and saves the result under a new name. Each page's stream is parsed into a flat list
 * of operand and operator tokens. That list is filtered into a new one, which is written into a
 * fresh stream that replaces the page contents. The document stays open until after save, and the
 * finally block closes it on both success and failure.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.util.PDFOperator;

/**
 * Writes a copy of a PDF with all its text removed
 */
public class RemoveAllText {

	/**Drops every Tj and TJ operator, with the string or array it shows, from every page
	 * @param InputFileName the PDF to read
	 * @param OutputFileName where the copy without text is saved
	 */
	public static void RemovePDFText(String InputFileName, String OutputFileName) throws COSVisitorException, IOException
	{
		System.err.println("Removing all text from " + InputFileName);
		PDDocument doc = PDDocument.load(InputFileName);
		try
		{
			// getAllPages walks the whole page tree, so pages under intermediate tree nodes are
			// rewritten as well.
			List pages = doc.getDocumentCatalog().getAllPages();
			for( int i=0; i<pages.size(); i++)
			{
				PDPage page = (PDPage)pages.get( i );
				PDStream contents = page.getContents();
				// A blank page has no content stream to rewrite.
				if( contents == null ) continue;
				PDFStreamParser parser = new PDFStreamParser( contents.getStream() );
				parser.parse();
				List<Object> NewTokens = new ArrayList<Object>();
				// Operands precede their operator in the token list, so when Tj or TJ arrives, its
				// single operand is already the last element of NewTokens; for example (Hi) Tj 10
				// 20 Td becomes 10 20 Td.
				for( Object next : parser.getTokens() )
				{
					if( next instanceof PDFOperator )
					{
						String op = ((PDFOperator)next).getOperation();
						if( op.equals("Tj") || op.equals("TJ") )
						{
							// The operand is the token just before the operator.
							NewTokens.remove( NewTokens.size()-1 );
							// Only the show operator and its operand are skipped; BT/ET,
							// positioning and font settings stay, so each text object remains but
							// draws nothing.
							continue;
						}
					}
					NewTokens.add( next );
				}

				// The filtered tokens go into a new stream owned by doc; out is closed before
				// setContents so the page refers to complete bytes.
				PDStream updatedStream = new PDStream(doc);
				OutputStream out = updatedStream.createOutputStream();
				ContentStreamWriter tokenWriter = new ContentStreamWriter(out);
				tokenWriter.writeTokens( NewTokens );
				out.close();
				page.setContents( updatedStream );
			}
			doc.save(OutputFileName);
			System.err.println("Saved the PDF without text as " + OutputFileName);
		}
		finally
		{
			doc.close();
		}
	}
}
