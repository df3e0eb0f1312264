package com.fenmeno.spring.dbfileservice.example;

import com.fenmeno.spring.dbfileservice.DbFileService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A host of the library: authenticates the OS user, then does what the arguments say.
 * <ul>
 * <li>put &lt;local file&gt; &lt;folder path&gt; stores the file under its own name</li>
 * <li>get &lt;name&gt; &lt;folder path&gt; prints the stored text file</li>
 * </ul>
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

	@Autowired
	private DbFileService dbFileService;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Override
	public void run(String... args) throws IOException {
		Principal user = () -> System.getProperty("user.name");
		SecurityContextHolder.getContext()
				.setAuthentication(new UsernamePasswordAuthenticationToken(user, null, Collections.emptyList()));
		if (args.length == 3 && args[0].equals("put")) {
			Path file = Paths.get(args[1]);
			dbFileService.storeFile(file.getFileName().toString(), args[2], Files.newInputStream(file));
		} else if (args.length == 3 && args[0].equals("get")) {
			System.out.println(dbFileService.getTextFileContent(args[1], args[2]));
		} else {
			throw new IllegalArgumentException("arguments: put <local file> <folder path> | get <name> <folder path>");
		}
	}
}
