/*
 * Starts TcsPdfIt as a separate Java process inside a fresh temporary directory, using the test's
 * own class path, and checks the printed message codes, the exit code and the PDFs it writes. Each
 * call to run overwrites exitCode and output, so assertions always read the latest run. tml writes
 * the input records that a run reads. flattenedText checks a written PDF.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs TcsPdfIt in a child JVM, as its users start it, and reads what it prints and writes. */
class TcsPdfItTest {
	/**
	 * Made absolute because the child runs in the temp directory, where a relative path would not
	 * find the template.
	 */
	static final String TEMPLATE = Path.of("example/taxForm.pdf").toAbsolutePath().toString();

	@TempDir
	Path dir;

	int exitCode;
	String output;

	/**
	 * A non-null pathPrefix is put in front of the inherited PATH, so executables there are found
	 * first.
	 */
	void run(String pathPrefix, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "TcsPdfIt"));
		command.addAll(List.of(args));
		// Stderr is merged into output, so error messages can be asserted too; relative output
		// names land in the temp directory.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		if (pathPrefix != null) {
			builder.environment().put("PATH", pathPrefix + File.pathSeparator + System.getenv("PATH"));
		}
		Process process = builder.start();
		// All output is read before waitFor, so a child blocked on a full pipe cannot stall the
		// test.
		output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
	}

	Path tml(String... records) throws Exception {
		// Each argument becomes one line of tml.txt, replacing any earlier file.
		return Files.write(dir.resolve("tml.txt"), List.of(records));
	}

	@Test
	void helpPrintsUsageAndExitsZero() throws Exception {
		// Both "?" and no argument at all print usage and exit with 0.
		run(null, "?");
		assertEquals(0, exitCode);
		assertTrue(output.contains("You call me with one argument"), output);
		run(null);
		assertEquals(0, exitCode);
		assertTrue(output.contains("<TcsPdfFileIn> and <TcsPdfFileOut> are RESERVED words"), output);
	}

	@Test
	void fillsAndFlattensOnePdfPerTemplateOutputPair() throws Exception {
		Path first = dir.resolve("first.pdf");
		Path second = dir.resolve("second.pdf");
		Path input = tml(
				"<!-- a comment line -->",
				"<TcsTmlComment>Hi^There</TcsTmlComment>",
				"<TcsPdfFileIn>" + TEMPLATE + "</TcsPdfFileIn>",
				"<TcsPdfFileOut>" + first + "</TcsPdfFileOut>",
				"<Name>John^Q.^Sample</Name>",
				"<Married>Yes</Married>",
				"this line is not TML",
				"xx <ab",
				"<NoSuchField>x</NoSuchField>",
				"<TcsPdfFileIn>" + TEMPLATE + "</TcsPdfFileIn>",
				"<TcsPdfFileOut>" + second + "</TcsPdfFileOut>",
				"<Address>1^Main^Street</Address>");
		run(null, input.toString());
		assertEquals(0, exitCode);
		assertTrue(output.contains("TCS500-C: Hi There"), output);
		// Records are counted from 1, so "xx <ab", the eighth line, is the one reported.
		assertTrue(output.contains("TCS002-I: TML record missing > at record #8"), output);
		assertTrue(output.contains("TCS107-I: Tag (Field) name not found in PDF Template?: NoSuchField"), output);
		assertTrue(output.contains("TCS106-I: Total Number of NON-TML records bypassed = 2"), output);
		assertTrue(output.contains("TCS108-I: Total Number of PDF Template Tag (Field) names not found = 1"), output);
		// The count of 12 covers every line of the file, including comment and non-TML lines.
		assertTrue(output.contains("TCS105-I: Final total Number of TML records processed = 12"), output);
		// The ^ characters in the values come out as spaces in the text.
		assertTrue(flattenedText(first).contains("John Q. Sample"));
		assertTrue(flattenedText(second).contains("1 Main Street"));
		// A missing template must end with exit code 12 and TCS666-E, and no success message.
		run(null, tml("<TcsPdfFileIn>absent.pdf</TcsPdfFileIn>", "<TcsPdfFileOut>x.pdf</TcsPdfFileOut>").toString());
		assertEquals(12, exitCode, output);
		assertTrue(output.contains("TCS666-E") && !output.contains("Successfully Created"), output);
	}

	static String flattenedText(Path pdf) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
			PDAcroForm form = document.getDocumentCatalog().getAcroForm();
			// A null form and an empty field list both count as flattened.
			assertTrue(form == null || form.getFields().isEmpty(), pdf + " still has form fields");
			return new PDFTextStripper().getText(document);
		}
	}

	@Test
	void missingTmlFileEndsWithTcs003AndExitCode8() throws Exception {
		run(null, dir.resolve("absent.txt").toString());
		assertEquals(8, exitCode);
		assertTrue(output.contains("TCS003-E"), output);
	}

	@Test
	void printsEachOutputPdfThroughTheReader() throws Exception {
		Path input = tml(
				"<TcsPrintPdf>Y</TcsPrintPdf>",
				"<TcsPdfFileIn>" + TEMPLATE + "</TcsPdfFileIn>",
				"<TcsPdfFileOut>one.pdf</TcsPdfFileOut>",
				"<TcsPdfFileIn>" + TEMPLATE + "</TcsPdfFileIn>",
				"<TcsPdfFileOut>two.pdf</TcsPdfFileOut>");
		// The stubs directory goes first on PATH for this run.
		run(Path.of("stubs").toAbsolutePath().toString(), input.toString());
		assertEquals(0, exitCode, output);
		Path log = dir.resolve("printed.log");
		// Polls up to 50 times at 100 ms, about 5 seconds, because the log may fill after the
		// child has exited.
		for (int i = 0; i < 50 && (!Files.exists(log) || Files.readAllLines(log).size() < 2); i++) {
			Thread.sleep(100);
		}
		// Sorted, so the test does not depend on the order the two entries were logged.
		assertEquals(List.of("one.pdf", "two.pdf"), Files.readAllLines(log).stream().sorted().toList());
	}
}
