import java.io.File;
import java.io.FilenameFilter;

/**
 * Creates and removes directories
 */
public class FileUtils {
	
	/**
	 * Returns the zTmp directory under java.io.tmpdir. The path always ends with a slash, so
	 * callers add a bare file name to it, as main does with "WithOutText.pdf".
	 */
	public static String CreateTempDirs(){
			String tmpDir = "";
			tmpDir = System.getProperty("java.io.tmpdir");
			tmpDir += "/zTmp/";
			System.err.println("Temp Dir from env " + tmpDir);
	        File theDir = new File(tmpDir);
	        
	        // if the directory does not exist, create it
	        if (!theDir.exists()){
	        	System.err.println("creating directory: "+ tmpDir);
	        	boolean result = false;

	        	try{
	        		theDir.mkdir();
	        		// result turns true whenever mkdir returns without a SecurityException,
	        		// whatever mkdir itself returned.
	        		result = true;
	        	} 
	        	catch(SecurityException se){
	        	}        
	        	if(result) {    
	        		System.err.println("DIR created");  
	        	}
	        }
		return tmpDir;
	}
	
	
	/**It removes the  temporary directories
	 * @param folder
	 */
	public static void RemoveTempDirs(File folder)
	{
	    // listFiles gives null when folder is not a readable directory; then only the delete of
	    // folder itself is tried.
	    File[] files = folder.listFiles();
	    if(files!=null) {
	        for(File f: files) {
	            if(f.isDirectory()) {
	            	RemoveTempDirs(f);
	            } else {
	                f.delete();
	            }
	        }
	    }
	    
	    // Runs after the contents are gone, because File.delete fails on a non-empty directory.
	    folder.delete();
	}
	
	public static void RemoveFile(String FileName){
		File f = new File(FileName);
		if (f.exists()) {
			f.delete();
		}
	}

	/**It removes the files in the folder whose names end with the given suffix
	 * @param folder
	 * @param WildCard
	 */
	public static void RemoveTempDirs(File folder,String WildCard)
	{

		File[] files = folder.listFiles( new FilenameFilter() {
			public boolean accept( File dir, String name ) {
				// Plain suffix match on direct children only, e.g. ".pdf"; no wildcard characters
				// are interpreted.
				return name.endsWith( WildCard );
			}
		} );

		if ( files == null ) {
			return;
		}

		for ( File file : files ) {
			if ( !file.delete() ) {
				System.err.println( "Can't remove " + file.getAbsolutePath() );
			}
		}
	}

}
