/*
 * Fills the form fields of PDF templates from a line-based tagged text file, using iText's
 * PdfReader and PdfStamper, and writes one flattened PDF for each output tag. main opens the input
 * through openInputTcsTmlFile, then reads it line by line. On each line the tag is the text
 * between the first '<' and the first '>', and the value runs up to the next '<'. Reserved tags
 * set the template, output name, screen comment, reader program and print flag; any other tag is
 * written into the open stamper's fields. Opening a new template or output finishes the current
 * document first, and print can hand each finished file to a reader program. The static reader and
 * input File are shared, so opening must come before the loop and closing after it.
 */
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class TcsPdfIt {
	/**
	 * Shared input reader, set only by openInputTcsTmlFile and closed by closeInputTcsTmlFile once
	 * main's loop ends.
	 */
	static BufferedReader in;
	/**
	 * Input path from the first argument. With no argument, help() exits the JVM, so this is never
	 * read while unset.
	 */
	static File tcsTmlFileInputName;
	
	public static void main(String[] args) {
		if (args.length > 0){
			// From command line
    		tcsTmlFileInputName = new File(args[0]);
    	} else { 
        	help();                                 // Hope they show up with TCS TML input file name!
        }
        String tcsTmlFileName = tcsTmlFileInputName.toString();
        // Any of the three help words as the argument prints usage and exits before any file is
        // opened.
        if (tcsTmlFileName.equals("help")) {help();}
        if (tcsTmlFileName.equals("HELP")) {help();}
        if (tcsTmlFileName.equals("?")) {help();}
        String whatCopyright = ">TcsPdfIt01.00.00 01/01/2006 : Copyright 2006 - \"Automated PDF Form Updater From " +
        		"TML(R) Inpu File\" - Example Forms Company + iText Library - Copyright (C) 1999-2005 " + 
        		"by Bruno Lowagie and Paulo Soares. All Rights Reserved.";
        // The first readLine overwrites this, so the starting text is never processed.
        String line = "Prime The Buffer!";
        String token = null;
        String value = null;
        String templateFile = null;
    	String outputFileName = null;
        String openProgramName = null;    // To print PDF output file
    	// Only the exact value Y turns printing on; any other value, including a lowercase y,
    	// leaves it off.
    	String pdfPrintFlag = "N";
        
        int recordCount = 0;                 // TML records processed so far counter
        int nonTmlCount = 0;                 // Non TML records counter
        int pdfTemplateFieldNameNotFound = 0;
        // Tells whether stamp holds an open PdfStamper. While false, field tags are skipped
        // without being counted, so tags before the first TcsPdfFileOut do nothing.
        boolean stampFormOpen = false;  
    	PdfStamper stamp=null;               // Stamper for the current output PDF
        AcroFields fields=null;              // Make an AcroFields named object
        
        System.out.println("TCS000-I: TcsPdfIt 1.0.0 - Batch Processing Begins!");
                
        // Read and process TCS TML input file statements!
        openInputTcsTmlFile();
        try {      	
	        while( (line = in.readLine() ) != null ) {
        		recordCount++;                                      // Increment TML record counter!
        		int firstAngle;
        		int lastAngle;
        		int nextAngle;
        		// A line with no '<' anywhere is counted as non-tagged and skipped.
        		if ( (firstAngle = line.indexOf('<')) == -1) {
        			nonTmlCount++;                                  // No < found, so not a TML record!
        			continue;
        		} else {
        			String testForComment;
        			// Guards the four-character substring so a short tail such as "<a>" cannot
        			// throw. The placeholder never equals the comment opener.
        			if (line.length() >= firstAngle + 4) {
        				testForComment = line.substring(firstAngle, firstAngle + 4);
        			} else {
        				testForComment = "XXXX";
        			}
        			// Comment lines are skipped but still count toward recordCount, which was
        			// already incremented.
        			if (testForComment.equals("<!--")) {  // Got an XML/TML comment line!
        				continue;                         // So bypas it!
        			}
        		}
        		// Only the first '>' on the line is used to close the tag.
        		if ( (lastAngle = line.indexOf('>')) == -1) {
        			nonTmlCount++;              // Not a TML record!
        			System.out.println("TCS002-I: TML record missing > at record #" + recordCount);
        			continue;                   // Is missing the final >!
        		}
        		// For "<Name>John^Q</Name>", firstAngle 0 and lastAngle 5 give the token Name.
        		// nextAngle 12 then gives the raw value John^Q, which becomes "John Q".
        		token = line.substring(firstAngle + 1, lastAngle);
        		// A line with no second '<' is skipped silently and is not counted as non-tagged.
        		if ( (nextAngle = line.indexOf('<', firstAngle + 1)) == -1) continue; 
        		// The trim runs before the caret replacement, so leading or trailing carets
        		// survive as spaces in the value.
        		value = line.substring(lastAngle + 1, nextAngle).trim().replace('^', ' ');
                // Reserved tags are checked before field updates, so a PDF field with one of these
                // names can never be set.
                if (token.equals("TcsTmlComment")) {
                	System.out.println("TCS500-C: " + value);
                	continue;
               	}
                if (token.equals("TcsAdobeReaderLocation")) {
                	openProgramName = value;
                	continue;
                }
                if (token.equals("TcsPrintPdf")) {
                	pdfPrintFlag = value;
                	continue;
                }
        		// Either file tag first finishes the open document. Flattening turns the filled
        		// fields into static page content, close writes the output file, and printing
        		// happens only after close.
        		if (token.equals("TcsPdfFileIn") || token.equals("TcsPdfFileOut")) {
        			if (stampFormOpen) {
                    	stamp.setFormFlattening(true);
                    	stamp.close();
                        stampFormOpen = false;
                        if (pdfPrintFlag.equals("Y")) print(outputFileName, openProgramName);
        			    System.out.println("TCS101-I: PDF input template file used: " + templateFile);
        			    System.out.println("TCS102-I: PDF output file created: " + outputFileName);
        			    System.out.println("TCS109-I: >>>>>>>>>>>>PDF File Successfully Created!<<<<<<<<<<<<");
        			    System.out.println("TCS100-I: Number of TML records processed so far = " + recordCount);
        			    System.out.println("TCS103-I: TcsPdfIt is still processing TML records!");    			
            		}
            		// The template name persists, so several TcsPdfFileOut tags can reuse one
            		// TcsPdfFileIn.
            		if (token.equals("TcsPdfFileIn")) templateFile = value; // Set PDF Template file name!
        		}
        		if (token.equals("TcsPdfFileOut")){
        			outputFileName = value;                             // Set PDF Output file name!
        			// If reading the template or creating the output file fails, the exception
        			// reaches the catch after the loop, which ends the run with code 12.
        			PdfReader reader = new PdfReader(templateFile);     // Make a good old Reader!
        	    	stamp = new PdfStamper(reader,                      // Make a Stamper!
        	    			               new FileOutputStream(        // With an output file stream!
        	    			               outputFileName));
        	    	fields = stamp.getAcroFields();                     // Get the AcroFields object
        	    	stampFormOpen = true;                               // Indicate stampForm is open
        	    	continue;
        		}
        		// setField returns false when the template has no field by that name. Such tags
        		// are reported and counted but do not stop the run.
        		if ((stampFormOpen) && (!fields.setField(token, value))) { // Got a PDF template upadate?
        		                                                           // Only if stampForm is open!
        			System.out.println("TCS107-I: Tag (Field) name not found in PDF Template?: " + 
        					token);
        			pdfTemplateFieldNameNotFound++;
        		}
	        }
	        // The last document has no later file tag to finish it, so it is flattened, closed and
	        // optionally printed here at end of input.
	        if (stampFormOpen) {
	        	stamp.setFormFlattening(true);
	        	stamp.close();
	        	if (pdfPrintFlag.equals("Y")) print(outputFileName, openProgramName);
	        }
        } catch( Exception e) {
        	e.printStackTrace();
        	System.out.println("TCS666-E: Something has gone wrong...gone wrong...gone wrong...");
        	System.exit(12);
        }
        // All TML records have been processed!
        closeInputTcsTmlFile();

        // The summary shows the last template and output names. If no TcsPdfFileOut appeared, both
        // print as null even though the success line follows.
        System.out.println("TCS101-I: PDF input template file used: " + templateFile);
        System.out.println("TCS102-I: PDF output file created: " + outputFileName);
        System.out.println("TCS109-I: >>>>>>>>>>>>PDF File Successfully Created!<<<<<<<<<<<<");
        System.out.println("TCS106-I: Total Number of NON-TML records bypassed = " + nonTmlCount);
        System.out.println("TCS108-I: Total Number of PDF Template Tag (Field) names not found = " + 
        		pdfTemplateFieldNameNotFound);
	    System.out.println("TCS105-I: Final total Number of TML records processed = " + 
	    		recordCount);               
        System.out.println("TCS104-I: TcsPdfIt has completed processing!");
        System.out.println("TCS999-I: Thank you for using Example Forms Company's Products!");
        return;                                                        // Run ended! :-)
    }
    
    /**
     * Exits with code 8 if the path does not exist, has an empty name, or cannot be opened;
     * otherwise it leaves in ready for main's loop.
     */
    public static void openInputTcsTmlFile() {
        // A null name becomes an empty path, and an empty path fails the exists check below.
        if (tcsTmlFileInputName == null) tcsTmlFileInputName = new File(""); // Make empty File name if needed!
        if (!tcsTmlFileInputName.exists()) {
        	System.out.println("TCS003-E: TCS TML File Name Found: " + tcsTmlFileInputName);
        	System.exit(8);
        }
        if ((tcsTmlFileInputName == null) || (tcsTmlFileInputName.getName().equals(""))){
           	System.out.println("TCS004-E: TCS TML File Name NOT Found: " + tcsTmlFileInputName);
        	System.exit(8);
        }    
        try {
        	in = new BufferedReader(
        			new FileReader(tcsTmlFileInputName));
        } catch (IOException e2) {
           	System.out.println("TCS005-E: Error Reading TCS TML Input File: " + tcsTmlFileInputName);
        	System.exit(8);
        }
        return;
    }

    /**
     * Expects in to have been opened by openInputTcsTmlFile; a failure to close ends the run with
     * code 12.
     */
    public static void closeInputTcsTmlFile() {
        try {
            in.close();                                                 // Close TML file
        } catch (IOException e) {
            System.out.println("Error Closing TCS TML Input File!");
            System.exit(12);
        }
    }

    /**
     * Starts the reader program through the Windows shell with /p /h and returns without waiting
     * for it. An IOException from exec ends the run with code 12.
     */
    public static void print (String printFile, String pgmName) {
        System.out.println("print was called with: " + printFile + ":" + pgmName);   
        try {
        	String osName = System.getProperty("os.name");
            // On these two system names the command.com form is used and pgmName is ignored, so
            // acrord32 is always launched.
            if (osName.equals("Windows 95") || (osName.equals("Windows 98"))) {
                Runtime.getRuntime().exec("command.com /C start acrord32 /p /h " 
                		                  + printFile);
            } else {
            	// With no TcsAdobeReaderLocation tag, the program name falls back to acrord32.
            	if (pgmName == null) pgmName = "acrord32";
                Runtime.getRuntime().exec("cmd.exe /C start " +
                		pgmName + " /p /h " + printFile);
                System.out.println("cmd.exe /C start " +
                		pgmName + " /p /h " + printFile);
            }
        } catch(IOException e) {
            System.out.println("Error executing acrord32 to print " + printFile);
            System.exit(12);
        }
    }

    /**
     * Prints usage to standard output and ends the JVM with code 0, so no caller ever continues
     * after it.
     */
    public static void help() {
    	// Print the usage help text and exit
		System.out.println("You call me with one argument like this: \"C:\\tcs>TcsPdfIt c:\\tcs\\taxTml.txt\"!");
		System.out.println("TML = Example Markup Language! This is a TEXT (txt) file. It is NOT XML!");
		System.out.println("This TML txt file contains tags and data to describe the following:");
		System.out.println("<TAG> names used to match the PDF input file field names to update");
		System.out.println("Data (between the <TAG> names used to update those PDF input file field names");
		System.out.println("It is assumed that you used Adobe Acrobat(r) to create the fields in a PDF file to update!");
		System.out.println("It is that PDF file with fields defeined by you that will be used as the input file!");
		System.out.println("Reserved <TAG> names to define the input PDF file to be read and the output PDF file to be created.");
		System.out.println("ALL TML txt data lines MUST start with a <???> tag and end with a </???> tag ON SAME LINE!"); 
		System.out.println("Again...EACH TML statements, <???>your data</???> lines MUST be in ONE LINE (record!)");
		System.out.println("Again...TAGS can only be started and ended on the SAME LINE!");
		System.out.println("SPACES...In your data, spaces MUST be represented with \"^\"s!");
		System.out.println("TcsPdfIt will replace all \"^\" with all \" \" for you!");
		System.out.println("<TcsPdfFileIn> and <TcsPdfFileOut> are RESERVED words for TcsPdfIt!");
		System.out.println("They define the PDF input file to be updated and the PDF output file to be created.");
		System.out.println("Example: A TML txt file named yourTml.txt could look something like:");
		System.out.println("");
		System.out.println("<TcsPdfFileIn>c:\\PDFtemplates\\yourInput.pdf</TcsPdfFileIn>");
		System.out.println("<TcsPdfFileOut>c:\\PDFproductionOutput\\yourOutput.pdf</TcsPdfFileOut>");

		System.out.println("<PdfField1>yourField1UpdateData</PdfField1>");
		System.out.println("<PdfField2>your^^^^^Field2^^With^^^Spaces^^^Update^Data</PdfField2>");
		System.out.println("<PdfField3>yourField3UpdateData</PdfField3>");
		System.out.println("<TcsTmlComment>your Comment *** Like this Hi There for instance! *** to show on screen during TcsPdfIt processing!</TcsTmlComment>");
		System.out.println("");
		System.out.println("NOTE: the <TAG> names minus the <> must match exactly the PDF field names you defined in the PDF file being used as input to update!");
		System.out.println("NOTE: And your data values for your check boxes, if any, must match exactly too!");
		System.out.println("NOTE: the <TcsPdfFileOut> will write over any existing file with the same name with NO WARNING!");
		System.out.println("NOTE: AGAIN...the <TcsPdfFileOut> will write over any existing file with the same name with NO WARNING!");
		System.out.println("TcsPdfIt uses the iText Library!");
		System.out.println("iText Library - Copyright (C) 1999-2005 by Bruno Lowagie and Paulo Soares. All Rights Reserved.");
		System.out.println("TcsPdfIt - Copyright (C) 2005 by John Q. Sample. All Rights Reserved.");
		System.out.println("Web site for TcsPdfIt is: http://www.forms.example/tcspdfit.html");
		System.out.println("\"C:\\tcs>java TcsPdfIt c:\\tcs\\taxTml.txt > tcspdfit.log\" puts all run output into a file named \"c:\\tcs\\tcspdfit.log\"");
		System.out.println("\"C:\\tcs>java TcsPdfIt ? > tcspdfit.info\" puts all the above stuff into a file named \"c:\\tcs\\tcspdfit.info\"");
		System.exit(0);                         // Done with all this stuff!
	}
}
