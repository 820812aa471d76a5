/*
 * Serves text resources from the classpath data folder and keeps uploaded text in three in-memory
 * tables of four slots each, one table per type name. A later GET reads a table back by type and
 * slot. Upload and read share the static arrays, so a slot holds null until something is posted to
 * it, and each new upload to the same slot replaces the old text.
 */
package com.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class UploadDownloadController {

	private static final Logger logger = LoggerFactory.getLogger(UploadDownloadController.class);

	/**
	 * Slots 0 to 3; being static, they are shared by all requests and live only in memory.
	 */
	static String[] topCustomers = new String[4];
	static String[] topProducts = new String[4];
	static String[] topCustomerProductDetails = new String[4];

	@GetMapping("/download/{fileName:.+}")
	public String downloadData(@PathVariable String fileName) {
		String collect = "";
		try {
			System.out.println("-->> Download Data FileName: " + fileName);
			// only resources below data/ may be served
			if (!StringUtils.cleanPath("data/" + fileName).startsWith("data/")) {
				return collect;
			}
			InputStream resource = new ClassPathResource("data/" + fileName).getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(resource));
			// Joining with a newline drops any trailing newline, so a file that ends in one comes
			// back without it.
			collect = reader.lines().collect(Collectors.joining("\n"));
			reader.close();
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
		return collect;
	}

	@PostMapping("/upload/{type:.+}/{number:.+}")
	public void UploadData(@PathVariable String type, @PathVariable int number, @RequestParam MultipartFile file) {
		try {
			System.out.println("-->> UploadData Type: " + type + " | Number: " + number);
			InputStream inputStream = file.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuffer chunkData = new StringBuffer("");
			// The first line is appended with no separator; for an empty upload readLine returns
			// null and the slot becomes the text "null".
			chunkData.append(bufferedReader.readLine());
			String line = bufferedReader.readLine();
			while (line != null) {
				chunkData.append("\n" + line);
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			// An unknown type reads the file but stores nothing; a number outside 0..3 throws
			// ArrayIndexOutOfBoundsException, which is only logged.
			switch (type) {
				case "topCustomers":
					topCustomers[number] = chunkData.toString();
					break;
				case "topProducts":
					topProducts[number] = chunkData.toString();
					break;
				case "topCustomerProductDetails":
					topCustomerProductDetails[number] = chunkData.toString();
					break;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
	}

	@GetMapping("/data/{type:.+}/{number:.+}")
	public String getData(@PathVariable String type, @PathVariable int number) {
		System.out.println("-->> GetData Type: " + type + " | Number: " + number);
		String result = "";
		try {
			switch (type) {
				case "topCustomers":
					result = topCustomers[number];
					break;
				case "topProducts":
					result = topProducts[number];
					break;
				case "topCustomerProductDetails":
					result = topCustomerProductDetails[number];
					break;
			}
		} catch (Exception e) {
			// an index out of range leaves the result empty
		}
		// Strips every parenthesis, so "(a,1)" becomes "a,1"; an unknown type yields "" and a
		// never-filled slot yields null.
		return result != null ? result.replace("(", "").replace(")", "") : null;
	}
}
