package beldetia.marvin.io.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

/**
 * Optical Structure Recognition: transforms molecules stored only in graphical
 * format into an electronic format such as an SDF file.
 * <br><br>
 * To perform the OSR this class makes use of the OSRA software, therefore
 * anybody who wants to use this functionality needs to have this software
 * installed on her/his system.
 * <br><br>
 * OSRA website: <a href="http://osra.sf.net">http://osra.sf.net</a>
 * <br><br>
 * For more information about how to use the OSRA software
 * (like restrictions, environment variable settings...) please check the website
 * of OSRA since the full list of the OSRA options is only available there.
 * <br>
 * The molecules are hydrogenized by the OSRA option -ep.
 *
 * @see	<a href="http://osra.sourceforge.net">OSRA Webpage</a>
 */
public class OSRA {
    /**
     * The system dependent command to execute the OSRA software, which is <br>
     * <code>osra</code> for UNIX like systems, <br><code>osra.bat</code> for Windows systems.
     */
    private static String executable;
    /**
     * The options needed to export to SDF format as expected by callers
     */
    private static final String sdfOptions = "-ep -f sdf";
	/**
	 * The file separator of the current system.
	 * <br>The separator is '/' on UNIX and '\' on Windows systems.
	 */
	private static final String fileSeparator = System.getProperty("file.separator");
    /**
     * Cached result of the availability check.
     */
    private static boolean available = false;
    
    /**
     * Both flags are only touched inside the synchronized isAvailable. The check runs once per
     * JVM, and later calls return the cached result even if the installation changes.
     */
    private static boolean availabilityChecked = false;
	
    static {
        // The executable name is fixed once, at class load, from os.name.
        String os = System.getProperty("os.name");
        if(os.startsWith("Windows")) {
            executable = "osra.bat";
        } else {
            executable = "osra";
        }
    }
	
	/**
	 * Checks whether the OSRA software is installed on the system.
	 *
	 * @return	true, if OSRA is installed
	 */
	public static synchronized boolean isAvailable() {
        if(availabilityChecked) {
            return available;
        }
        Process process = null;
        try {
            // If exec fails, process stays null and the check falls through to the OSRA
            // environment variable.
            process = Runtime.getRuntime().exec(executable + " --version");
        } catch (IOException ie) {
        }
        try {
            if(process != null) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String outputLine = null;
                // The tool counts as found only if some output line contains "osra", ignoring
                // case, and the process then exits with 0.
                while (!available && (outputLine = in.readLine()) != null) {
                    if(outputLine.toLowerCase().contains("osra")) {
                        available = true;
                    }
                }
                int exitValue = process.waitFor();
                in.close();
                process.getErrorStream().close();
                process.getOutputStream().close();
                // The &= means a nonzero exit cancels a matching version line.
                available &= (0 == exitValue);
            }
        } catch (IOException | InterruptedException ex) {
                available = false;
        }
        if(!available) {
            // Fallback: the executable file merely existing in the $OSRA directory counts as
            // available. It is not run.
            String osradir = System.getenv("OSRA");
            if(osradir != null) {
                // A separator is added only when missing, e.g. "/opt/osra" becomes
                // "/opt/osra/osra" on UNIX.
                File f = new File(osradir + (!osradir.endsWith("/") && !osradir.endsWith(fileSeparator) ? "/" : "") + executable);
                available = f.exists();
            }
        }
        availabilityChecked = true;
        return available;
	}
	
	/**
	 * Converts the input stream, which is supposed to be in a format the OSRA
	 * software is able to handle, into SDF format using the OSRA software.
	 *
	 * @return	byte array with the converted data in SDF format, the length of the array is zero in case of an error
	 * @throws IOException if copying the stream or reading the OSRA output fails
	 */
	public static byte[] readSDFFromStream(InputStream is) throws IOException {
		if (!isAvailable()) {
			/*
			 * OSRA is not installed on the system we cannot do anything
			 */
			return new byte[0];
		}
		// OSRA is run on a file path, so the input is copied to a temp file first. The file is
		// deleted after the run, or at JVM exit if the copy fails.
		File tmpFile = File.createTempFile("beldetia", ".tmp");
		tmpFile.deleteOnExit();
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
		BufferedInputStream bis = new BufferedInputStream(is);
		
                // With mark and reset, a markable caller stream ends up back at its start after
                // the copy and can be read again.
                if (is.markSupported()) {
                    is.mark(Integer.MAX_VALUE);
                }
		
                byte[] buffer = new byte[256];
                int len;
		try {
			while ((len = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			bos.flush();
		} finally {
			bos.close();
		}
                
		if (is.markSupported()) {
                    is.reset();
                }
                
		try {
			return readSDFFromFile(tmpFile);
		} catch (InterruptedException e) {
			// An interrupted run gives the same empty result as any other failure.
			return new byte[0];
		} finally {
			tmpFile.delete();
		}
	}
	
	/**
	 * Converts the file, which is supposed to be in any format the OSRA software
	 * is able to handle, into SDF format.
	 *
	 * @return	byte array with the converted data in SDF format, the returned array has length 0 in the case of an error
	 * @throws IOException if running OSRA or reading its output fails
	 * @throws InterruptedException if the process created for running OSRA was interrupted
	 */
	public static byte[] readSDFFromFile(File file) throws IOException, InterruptedException {
            if(file == null || !file.exists()) {
		return new byte[0];
            }
            
            if(!isAvailable()) {
		return new byte[0];
            }
            
            BufferedReader reader = null;
            try {
		String osradir = System.getenv("OSRA");
		Process osra = null;
		// With $OSRA set, the binary in that directory runs with that directory as its working
		// directory. If the directory doesn't exist, no process starts and the result is empty.
		if(osradir != null && !osradir.isEmpty()) {
                    File osradirfile = new File(osradir);
                    if(osradirfile.exists()) {
                        osra = Runtime.getRuntime().exec(buildCommandArray(osradirfile, file), getEnvironmentArray(), osradirfile);
                    }
		} else {
                    // passed as an array so that paths containing spaces stay one argument
                    String[] options = sdfOptions.split("\\s");
                    // Example: the options split into "-ep", "-f", "sdf", so command is
                    // {executable, "-ep", "-f", "sdf", path}, length 5.
                    String[] command = new String[options.length + 2];
                    command[0] = executable;
                    System.arraycopy(options, 0, command, 1, options.length);
                    command[command.length - 1] = file.getAbsolutePath();
                    osra = Runtime.getRuntime().exec(command);
		}
                
		if(osra == null) {
                    return new byte[0];
		}
                // Stderr is drained on its own thread so OSRA can't stall on a full error pipe
                // while stdout is read here.
                drainToStderr(osra.getErrorStream());
                StringBuilder sdf = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(osra.getInputStream()));
                String outputLine = null;
                while ((outputLine = reader.readLine()) != null) {
                    sdf.append(outputLine);
                    sdf.append("\n");
                }
                int exitValue = osra.waitFor();
                // A nonzero exit discards everything read, even if some SDF was printed.
                return exitValue != 0 ? new byte[0] : sdf.toString().getBytes();
            } finally {
                if(reader != null) {
                    reader.close();
                }
            }
	}
	
	/**
	 * Passing an explicit environment to exec replaces the child's, so every current variable is
	 * copied as "KEY=value".
	 */
	private static String[] getEnvironmentArray() {
            Map<String, String> env = System.getenv();
            String[] array = new String[env.size()];
            int counter = 0;
            for(String key : env.keySet()) {
                array[counter++] = key + "=" + env.get(key);
            }
            return array;
	}
	
	private static String[] buildCommandArray(File osradir, File file) {
            ArrayList<String> cmdList = new ArrayList<>();
            String[] cmdArray = new String[0];
            // The command starts with the executable's absolute path inside the OSRA directory.
            // The options follow, and the input path comes last.
            cmdList.add(osradir.getAbsolutePath() + fileSeparator + executable);
            
            String[] options = sdfOptions.split("\\s");
            for(String option : options) {
                cmdList.add(option);
            }
            cmdList.add(file.getAbsolutePath());
            return cmdList.toArray(cmdArray);
	}
	
	/*
	 * Creates a thread just for draining the osra error stream to the System.err.
	 * Without this, it is possible, that the exit code is never returned.
	 *
	 * @param error the error stream of the osra process
	 */
	private static void drainToStderr(final InputStream error) {
            // The thread ends when the process closes its error stream. Each line is echoed to
            // System.err.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(error));
                        String outputLine = null;
                        while ((outputLine = reader.readLine()) != null) {
                            System.err.println(outputLine);
                        }
                    } catch (IOException ex) {
                        // Not necessary
                    } finally {
                        try {
                            if(reader != null) {
                                reader.close();
                            }
                        } catch (IOException ex) {
                            // Not necessary
                        }
                    }
                }
            }).start();
	}
	
}
