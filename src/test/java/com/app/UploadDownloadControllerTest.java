/*
 * Drives the upload, data and download endpoints through MockMvc inside a full Spring Boot
 * context, and also calls the controller bean directly. Upload tests write a slot and then read it
 * back within the same test, so each check depends on the slot's content surviving between the two
 * requests. The tests require bad or missing input to give status 200 with an empty body, not an
 * error.
 */
package com.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

import com.sun.management.UnixOperatingSystemMXBean;

@SpringBootTest
@AutoConfigureMockMvc
class UploadDownloadControllerTest {

	@Autowired
	MockMvc mvc;

	@Autowired
	UploadDownloadController controller;

	/**
	 * Posts the text as the multipart part named "file"; every upload, even of bad content, must
	 * answer 200.
	 */
	void upload(String path, String text) throws Exception {
		mvc.perform(multipart(path).file(new MockMultipartFile("file", "top.txt", "text/plain", text.getBytes())))
				.andExpect(status().isOk());
	}

	@Test
	void uploadThenGetJoinsLinesAndRemovesParentheses() throws Exception {
		upload("/upload/topCustomers/1", "Ann (120)\nBob (80)\n");
		// Example: "Ann (120)\nBob (80)\n" reads back as "Ann 120\nBob 80", with no trailing
		// newline.
		mvc.perform(get("/data/topCustomers/1")).andExpect(content().string("Ann 120\nBob 80"));
	}

	@Test
	void badNumberUnknownTypeAndEmptySlotGiveEmptyBody() throws Exception {
		upload("/upload/topProducts/4", "lost");
		mvc.perform(get("/data/topProducts/4")).andExpect(status().isOk()).andExpect(content().string(""));
		upload("/upload/unknown/0", "lost");
		mvc.perform(get("/data/unknown/0")).andExpect(status().isOk()).andExpect(content().string(""));
		mvc.perform(get("/data/topCustomerProductDetails/3")).andExpect(status().isOk()).andExpect(content().string(""));
	}

	@Test
	void downloadJoinsLinesOfFileUnderDataAndClosesIt() throws Exception {
		// The cast needs a Unix-like JVM; elsewhere it throws ClassCastException.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++) {
			mvc.perform(get("/download/customers.csv")).andExpect(content().string("id,name,total\n1,Ann,120\n2,Bob,80"));
		}
		// Twenty downloads that each kept one descriptor open would raise the count by about 20,
		// so a margin of 10 allows noise but not a per-request leak.
		assertTrue(os.getOpenFileDescriptorCount() < open + 10);
	}

	@Test
	void missingFileAndNameOutsideDataGiveEmptyBody() throws Exception {
		mvc.perform(get("/download/missing.csv")).andExpect(status().isOk()).andExpect(content().string(""));
		assertEquals("", controller.downloadData("../com/app/Application.class"));
	}
}
