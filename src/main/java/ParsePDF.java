/*
 * Reads a PDF with PDFBox, finds text lines in one of several track formats, prints a summary of
 * them to standard output, and saves a copy of the PDF with those strings blanked. main sets
 * pdfFile and then calls GetAllMagDataFromPDF, which fills ActualMagData and MagDataToSend. It
 * then passes the returned lines to RemoveMagDataStringInPDF, which walks each page's
 * content-stream tokens. DeletePDFText edits the shared tokens list in place, so it must run while
 * that list holds the current page. The summary has the form "count~page:track,page:track", or
 * "NODATA" when no line validated.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * Parse the PDF file
 * This class is responsible for parsing PDF file.
 * 	Gets the text from the PDF file
 *  Check text whether it contains Mag Data or not 
 *  Removes the Mag Data in the PDF
 */
public class ParsePDF 
{
	public StringBuilder tWord = new StringBuilder();
	/**
	 * tokens holds the parsed content stream of the page that RemoveMagDataStringInPDF is
	 * processing; DeletePDFText indexes into it by position.
	 */
	List tokens ,NewTokens;

    /**
     * Rebuilt from empty on every ValidateAndGetMagData call and read right after it through
     * GetTrackData.
     */
    String TrackData="";
    File pdfFile = null;
    PDDocument doc = null;
    /**
     * Raw matching lines, each ending in "\n", appended across every page; it is split into the
     * array that GetAllMagDataFromPDF returns.
     */
    String ActualMagData = "";
    String MagDataToSend = "";
    /**
     * Static, so its "page:line" entries accumulate across all instances of the class.
     */
    static String  MagDataToCompare = "";
    /**
     * Set by RemoveMagDataStringInPDF once any Tj or TJ string has been blanked.
     */
    public boolean MagDataRemoved = false;

    
    /**
     * @return track data
     */
    String GetTrackData(){
    	return TrackData;
    }
    
    /**Gets the track data and validates it and gets the magdata correctly
     * @param MagData1 The text information contained in the PDF document.
     * @return true if MagData found; false otherwise
     */
    boolean ValidateAndGetMagData(String MagData1){
    	// Accepts four layouts, each with a track digit 1, 2 or 3. On success TrackData is that
    	// digit, then the payload without NUL, form feed, line feed or space, then "\n".
    	boolean bReturn=false;
    	char ch = 0;
    	TrackData  = "";

    	String MagData = MagData1.trim();
    	System.err.println("Validating Mag Data");
	
    		int len = MagData.length();
    		// Guards the charAt(1) reads below; a one-character or blank line is never accepted.
    		if (len <= 1) return bReturn;

    		int j=1;
    		if(MagData.charAt(0) == '~'){

    			if(MagData.charAt(1) == '1' || MagData.charAt(1) == '2' || MagData.charAt(1) == '3'){
    				 // j is where the payload starts. For "~1=AB C" the "=" moves j to 3, giving
    				 // TrackData "1ABC\n".
    				 j=2;

    				if(MagData.length() > 2 && MagData.charAt(2) == '='){
    					j=3;
    				}
    					TrackData +=  MagData.charAt(1);
    					bReturn=true;

    					for(int i=j;i<MagData.length();i++){
    						 ch = MagData.charAt(i);
    						if(ch != 0x00 && ch != 0x0c &&
    								ch != 0x0a && ch != 0x20){
    							TrackData += ch;
    						}
    					}

    					TrackData += "\n";
    			}
    			else if(MagData.length() > 6 && MagData.charAt(1) == 'C' && MagData.charAt(2) == '0' && 
    					MagData.charAt(3) == '&' && MagData.charAt(4) == 'B'){
    				if(MagData.charAt(6) == '1' || MagData.charAt(6) == '2' || MagData.charAt(6) == '3'){
    					bReturn=true;
    					TrackData +=  MagData.charAt(6);

    					for(int i=8;i<MagData.length();i++){
    						ch = MagData.charAt(i);
    						if(ch != 0x00 && ch != 0x0c &&
    								ch != 0x0a && ch != 0x20){
    							TrackData += ch;
    						}
    					}
    				}
    				// This newline is appended even when index 6 is not a track digit; bReturn
    				// then stays false.
    				TrackData += "\n";
    			}	
    			
    		}else if (MagData.charAt(0) == '$' && MagData.charAt(1) == '{' && MagData.charAt(len-1) == '$' && MagData.charAt(len-2) == '}'){
    			if(MagData.charAt(2) == '1' || MagData.charAt(2) == '2' || MagData.charAt(2) == '3'){
    				bReturn=true;
    				TrackData +=  MagData.charAt(2);

    				for(int i=3;i<MagData.length()-2;i++){
    					ch = MagData.charAt(i);
    					if(ch != 0x00 && ch != 0x0c &&
    							ch != 0x0a && ch != 0x20){
    						TrackData += ch;
    					}
    				}

    				TrackData += "\n";

    			}
    			
    		}else if (MagData.length() > 2 && MagData.charAt(0) == 'C' && MagData.charAt(1) == '0'){        		
    			if (MagData.charAt(2) == '1' || MagData.charAt(2) == '2' || MagData.charAt(2) == '3'){
    				bReturn=true;
    				TrackData +=  MagData.charAt(2);

    				for(int i=3;i<MagData.length();i++){
    					ch = MagData.charAt(i);
    					if(ch != 0x00 && ch != 0x0c &&
    							ch != 0x0a && ch != 0x20){
    						TrackData += ch;
    					}
    				}

    				TrackData += "\n";

    			}
    		}
    	
	return bReturn;
    }

    
    /** Removes the string in Tj and TJ operator
     * @param curArrayIndex index of the string or array token
     * @param bIsArrayElement true if the token is a TJ array
     */
    public void DeletePDFText(int curArrayIndex,boolean bIsArrayElement)
    {

    	// The token at curArrayIndex must be a COSArray when bIsArrayElement is true and a
    	// COSString otherwise, or the cast throws.
    	if(bIsArrayElement)
    	{
        	COSArray previous = null;
        	System.err.println("Inside DeletePDFText ");
        	previous = (COSArray) tokens.get(curArrayIndex);
            // Only string elements are emptied; numeric elements of the array are left as they
            // were.
            for(int k=0;k<previous.size();k++)
            {
                Object arrElement = previous.getObject(k);
                if( arrElement instanceof COSString )
                {
                	COSString cosString = (COSString)arrElement;
                	String string = "";
                	System.err.println(string);
                	// reset then append of zero bytes leaves the string empty in place. The tokens
                	// list therefore carries the change when the page is rewritten.
                	cosString.reset();
                	try {
						cosString.append(string.getBytes("ISO-8859-1"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            }
        }else{
        	COSString previous = (COSString) tokens.get(curArrayIndex);
        	String string = "";
        	previous.reset();
        	try {
        		previous.append(string.getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

    }


	/**
	 * @return the MagDataToSend
	 */	
	public String GetMagDataToSend() {
		return MagDataToSend;
	}
	/**This function returns the count of tilde '~'
	 * @param str The Mag data string
	 * @return the Tilde count
	 */
	public int GetTildeCount(String str){

		String findStr = "~";
		
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
		// number of tildes. For example "~a~" splits into three pieces and counts 2.
		int count = str.split(findStr, -1).length-1;
	
		System.err.println(count);
		return count;
	}
	
	/**This function returns the count of newlines
	 * @param str Mag data containing string
	 * @return the newline count
	 */
	public int GetMagCount(String str){

		String findStr = "\n";
		
		// Counts "\n" the same way; "a\nb\n" gives 2.
		int count = str.split(findStr, -1).length-1;
		
		System.err.println(count);
		return count;
	}
	
	/**Gets the text of every page and collects the mag data found in it
	 * @return the lines of mag data found; null if none
	 */
	public String[] GetAllMagDataFromPDF() throws IOException {
		PDFTextStripper pdfStripper = null;
		PDDocument pdDoc = null;
		COSDocument cosDoc = null;
		String[] strReturnMagData = null;
		String strMagData = "";
		String[] ParsedText = null;
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		int nTotalMagDataCount = 0;

		System.err.println("Getting All MagData From PDF");
		
		try {
			PDFParser parser = new PDFParser(new FileInputStream(pdfFile));
			parser.parse();
			cosDoc = parser.getDocument();
			pdfStripper = new PDFTextStripper();
			pdDoc = new PDDocument(cosDoc);
			
			int nTotalPages = pdDoc.getNumberOfPages();
						
			// The stripper is limited to one page at a time, so each map entry holds just that
			// page's text, keyed by its 1-based number.
			for(int nPageNo = 1;nPageNo <= nTotalPages;nPageNo++)
			{
				pdfStripper.setStartPage(nPageNo);
				pdfStripper.setEndPage(nPageNo);
	            String pdfText = pdfStripper.getText(pdDoc);
	            // Any text shorter than two characters is dropped, which already covers the other
	            // three checks.
	            if (!(pdfText.equals("\n") || pdfText.equals("") || pdfText.equals(" ") || pdfText.length() < 2 ))
				map.put(nPageNo, pdfText);
			}
			
			Iterator<Integer> keySetIterator = map.keySet().iterator();
			String MagValue ="";
			// Set by a line with two or more tildes; the one line after it is appended to
			// ActualMagData too, and the flag is cleared.
			Boolean bOneLineTrackData = false;
			while(keySetIterator.hasNext()){
				ParsedText = null;
				MagValue = "";
				Integer key = keySetIterator.next();
				MagValue = map.get(key);
				System.err.println("key: " + key);
				
				// Each page is examined line by line; one line can be counted and appended as a
				// tilde line, then validated and appended again below.
				ParsedText = MagValue.split("\n");
				for(int i=0;i<ParsedText.length;i++){
					// A line with two or more tildes that also validates below is added to
					// ActualMagData twice but counted once.
					if(GetTildeCount(ParsedText[i])>1){
						bOneLineTrackData = true;
						System.err.println("No Need To Check");
						ActualMagData += ParsedText[i];						
						ActualMagData += "\n";
						nTotalMagDataCount++;
					}
					else if(bOneLineTrackData){
						ActualMagData += ParsedText[i];
						ActualMagData += "\n";
						bOneLineTrackData = false;
					}
					
					if(ValidateAndGetMagData(ParsedText[i])){
						ActualMagData += ParsedText[i];
						// strMagData gets "page:" plus the TrackData, which already ends in "\n".
						strMagData += key.toString();
						strMagData += ":";
						strMagData += GetTrackData();
						ActualMagData += "\n";
						// Lines with two or more tildes were already counted above, so only lines
						// with at most one tilde add here.
						if(GetTildeCount(ParsedText[i]) <= 1) nTotalMagDataCount++;
						MagDataToCompare += key.toString();
						MagDataToCompare += ":";
						MagDataToCompare += ParsedText[i];
						MagDataToCompare += "\n";						
					}
				}
			}
			
			if( pdDoc != null )
			{
				pdDoc.close();
			}
			if( cosDoc != null )
			{
				cosDoc.close();
			}
			
			// Only a line that passes ValidateAndGetMagData makes strMagData non-empty. Tilde
			// lines alone leave the return value null.
			if (strMagData.length() > 0 ){
				// Drops the final "\n". With two tracks on page 1, "1:1ABC\n1:2DEF\n" becomes
				// "1:1ABC\n1:2DEF", and MagDataToSend becomes "2~1:1ABC,1:2DEF".
				strMagData = strMagData.substring(0,strMagData.length()-1);
				MagDataToCompare = MagDataToCompare.substring(0,MagDataToCompare.length()-1);
				MagDataToSend = Integer.toString(nTotalMagDataCount);
				MagDataToSend += "~";	
				MagDataToSend += strMagData.replaceAll("\n",",");
				strReturnMagData = ActualMagData.split("\n");	
				
			}

	        
		} catch (IOException e) {
			e.printStackTrace();
			// The exception is printed and then rethrown to the caller.
			throw e;
		}
		System.err.println("Returning From GetAllMagDataFrom PDF :: " + (strReturnMagData == null ? 0 : strReturnMagData.length));
		return strReturnMagData;
		
	}
	
	/**
	 * @param strMagDataList Mag Data List from the PDF
	 * @param strCurrentMagData Current mag data in the PDF
	 * @return true if the current text matches an entry of the list
	 */
	boolean IsMagDataToBeRemoved(String[] strMagDataList,String strCurrentMagData){
		// Stops at the first matching entry; an empty list returns false.
		boolean bReturn = false;
		System.err.println("IsMagDataToBeRemoved");
		for(int nIndex = 0;nIndex < strMagDataList.length; nIndex++) {
			// Matches in either direction by substring. Blank entries in the list are skipped, and
			// callers skip only "" and " " as current text.
			if(!strMagDataList[nIndex].trim().isEmpty() && (strMagDataList[nIndex].contains(strCurrentMagData) || strCurrentMagData.contains(strMagDataList[nIndex]))){
				bReturn = true;
				break;
			}
		}
		
		return bReturn;
	}
	
	
	/**Removes the Tj and TJ strings that contain mag data and saves the result
	 * @param MagDataStringToRemove the mag data strings to remove
	 */
	void RemoveMagDataStringInPDF(String[] MagDataStringToRemove) throws COSVisitorException, IOException 
	{

		String WholeString = "";
		int nCurrentArrayIndex = -1;
		boolean bIsArray = false;
		
		System.err.println("Removing Mag DataString in the PDF");
	    try
	    {
	        // The document is reloaded from pdfFile instead of reusing the one parsed in
	        // GetAllMagDataFromPDF.
	        doc = PDDocument.load( pdfFile );

	        if( doc.isEncrypted() )
	        {
	            System.err.println( "Error: Encrypted documents are not supported for this example." );
	            doc.decrypt( "");
	            doc.setAllSecurityToBeRemoved(true);
	        }

	        // Each page's content stream is tokenized into operands followed by their operator. Tj
	        // shows one string and TJ shows an array of strings and spacing numbers, so the
	        // operand sits at j-1.
	        List pages = doc.getDocumentCatalog().getAllPages();
	        boolean bTextFound=false;
	        System.err.println("Page size is " + pages.size());

	        for( int i=0; i<pages.size(); i++)//pdf page number starts from 1 and List starts from 0
	        {

	            PDPage page = (PDPage)pages.get( i );

	            PDStream contents = page.getContents();
	            PDFStreamParser parser = new PDFStreamParser( contents.getStream() );
	            parser.parse();
	            tokens = parser.getTokens();

	            for( int j=0; j<tokens.size(); j++)
	            {
	                Object next = tokens.get( j );
	                if( next instanceof PDFOperator )
	                {
	                    PDFOperator op = (PDFOperator)next;
	                    
	                    if(op.getOperation().equals("Tj") ){
	                    	WholeString = "";
	                    	COSString previous = (COSString) tokens.get( j-1 );
	                    	nCurrentArrayIndex = j-1;
	                    	// WholeString, nCurrentArrayIndex and bIsArray describe the most
	                    	// recent text operator. They are checked once per operator through
	                    	// bTextFound.
	                    	WholeString = previous.getString();
	                    	System.err.println("Found Tj Operator");
	                    	bIsArray = false;
	                    	bTextFound = true;
	                    	
	                    }else if(op.getOperation().equals("TJ")){
	                    	
	                    	System.err.println("Found TJ Operator");
	                    	
	                    	COSArray previous = (COSArray) tokens.get( j-1 );
	                    	nCurrentArrayIndex=j-1;
	                    	WholeString = "";
	                    	// The TJ text is the concatenation of the array's string elements,
	                    	// ignoring spacing numbers, so text split into pieces can still match
	                    	// a whole line.
	                    	for(int k=0;k<previous.size();k++){
	                    		Object arrElement = previous.getObject(k);
	                    		if( arrElement instanceof COSString ){
	                    			COSString cosString = (COSString)arrElement;
	                    			String string = cosString.getString();
	                    			WholeString += string;
	                    		}
	                    	} 
	
	                    	System.err.println("TJ String collected");
	                    	bIsArray = true;
	                    	bTextFound = true;
	                    }
	                    
	                    if(bTextFound){
	                    	bTextFound = false;
	                    	if(!(WholeString.equals("") || WholeString.equals(" "))){
	                    		// A match blanks the whole operand, not just the matching part.
	                    		if(IsMagDataToBeRemoved(MagDataStringToRemove,WholeString)){
									MagDataRemoved = true;
									DeletePDFText(nCurrentArrayIndex,bIsArray);
								}
	                    	}
	                    }
	                    
	                    
	                } 
	            }     

	            // now that the tokens are updated we will replace the page content stream.
	            PDStream updatedStream = new PDStream(doc);
	            // The edited tokens are serialized into a fresh stream that replaces the page's
	            // contents. The blanking therefore applies per page before moving on.
	            OutputStream out = updatedStream.createOutputStream();
	            ContentStreamWriter tokenWriter = new ContentStreamWriter(out);
	            tokenWriter.writeTokens( tokens );
	            page.setContents( updatedStream );
	        }

	        
			System.err.println("Temp Dir is " + System.getProperty("java.io.tmpdir"));
			System.err.println("Temp Dir from env " + System.getenv("TMPDIR"));
			// If TMPDIR is unset, java.io.tmpdir is used instead.
			String f = (System.getenv("TMPDIR") != null ? System.getenv("TMPDIR") : System.getProperty("java.io.tmpdir")) +"/zencode.pdf";
			
	        doc.save(f);

	    }
	    catch (Exception e)
	    {
	    	// Any failure, including a bad cast or a failed save, is printed and not rethrown; the
	    	// finally block still closes doc.
	    	System.err.println("Exception :: Removing Mag DataString in the PDF");
	        e.printStackTrace();
	    }
	    finally
	    {
	        if( doc != null )
	        {
	            doc.close();
	        }                                
	    }

	}
	
	
	public static void main(String[] args) throws COSVisitorException,IOException {
		String PdfFileName="";
		// CreateTempDirs returns java.io.tmpdir plus "/zTmp/", creating that directory if it does
		// not yet exist.
		String OutPutDir = FileUtils.CreateTempDirs();
		
		System.err.println("Temp Dir is " + System.getProperty("java.io.tmpdir"));
		
		String log4jLog = System.getProperty("java.io.tmpdir") + "ParsePDF.log";
				
		System.err.println("*********************Starting ParsePDF Version 0.0.0.19********************");
		
		// With no argument, a fixed default path is used.
		if(args.length == 0 || args == null){
			System.err.println("No Input file specified");
			PdfFileName = "/tmp/tmpzxp3pdf.pdf";
		}
		else{
			System.err.println("Argument is " + args[0]);
			PdfFileName = args[0];	
		}

				
		ParsePDF parsePDF = new ParsePDF();
		parsePDF.pdfFile = new File(PdfFileName);
		
		if(!parsePDF.pdfFile.exists()){
			System.err.println(PdfFileName + " File Does not Exists");
			// Exits with status 0 when the input file is missing, before any output is written to
			// standard output.
			System.exit(0);
		}
		

		String pdfWithOutTextPath =OutPutDir + "WithOutText.pdf";

		
		// Run before the mag-data steps, writing to WithOutText.pdf in the zTmp directory; its
		// result is not used later here.
		RemoveAllText.RemovePDFText(PdfFileName,pdfWithOutTextPath);
		

		String[] strValidMagData = parsePDF.GetAllMagDataFromPDF();
		
		String strMagData = parsePDF.GetMagDataToSend();
		
		System.err.println("Data To be Send");

		// A null return prints "NODATA"; a non-null array triggers removal and then prints the
		// summary.
		if(strValidMagData != null){
			if(strValidMagData.length > 0){
				parsePDF.RemoveMagDataStringInPDF(strValidMagData);
				if (!parsePDF.MagDataRemoved){
					String pdfTextRectPath = OutPutDir +"TextRect.pdf";
				}
				DataOutputStream stdout = new DataOutputStream(System.out); 	
				// writeBytes writes only the low byte of each char of the summary.
				stdout.writeBytes(strMagData); 	
				stdout.flush();
			}
			else{
				System.err.println("No Mag Data Available");
				return;
			}	
		}else{
			DataOutputStream stdout = new DataOutputStream(System.out); 	
			stdout.writeBytes("NODATA"); 	
			stdout.flush();
		}
		
		System.err.println("Returning From ParsePDF");
	}

}
