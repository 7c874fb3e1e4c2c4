/*
 * Runs an external tunnel program as a child process and exposes start and stop through the
 * ITunnelService binder returned from onBind. startTunnel first tears down any running tunnel,
 * then hashes the program file with MD5 and builds a command line. It hands that command line to a
 * ProcessGuard, whose thread relaunches the process each time it exits, until it is stopped or the
 * process dies within a second of launch. While a tunnel runs, the service is registered as the
 * OpenVPNService state listener, so stop requests from there and stopTunnel calls both go through
 * cleanupTunnel.
 */
package net.lanlanor.newgp.tunnel;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.local.NativeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import shell.command.exec.ShellExecutor;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.StartupHelper;
import net.lanlanor.newgp.core.OpenVPNService;


public class TunnelService extends Service implements OpenVPNService.VpnStateListener {

	private final String tag = "TunnelService";
	private final String dataDirPath = "/data/data/" + AppConfig.packageName + "/";
	
	/**
	 * Non-null means a tunnel is active; cleanupTunnel resets it to null.
	 */
	private ProcessGuard tunnelGuard = null;

	/**
	 * Drains the child's merged output line by line into the log, so the process does not block on
	 * a full pipe; ends at end of stream or on IOException.
	 */
	private class LogStreamReader extends Thread {
		InputStream stream;
		String tag;

		public LogStreamReader(InputStream stream, String tag) {
			this.stream = stream;
			this.tag = tag;
		}

		@Override
		public void run() {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(stream));
			String str;
			try {
				while ((str = reader.readLine()) != null)
					Log.i(tag, str);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Keeps one command running on its own thread: start blocks until the first launch has
	 * happened or failed, and stop ends the loop and the process, then waits for the thread.
	 */
	private class ProcessGuard {
		private String command[];
		private volatile Thread thread;
		private volatile Boolean stopped = false;
		private volatile Process process;

		public ProcessGuard(String command[]) {
			this.command = command;
		}

		private void destroyProcess() {
			// Below API 24 the process is first passed to NativeUtils.sigtermCompat and waited
			// for; from 24 on only destroy is called.
			if (Build.VERSION.SDK_INT < 24) {
				try {
					NativeUtils.sigtermCompat(process);
					process.waitFor();
				} catch (InterruptedException e) {
				} catch (Exception e) {
				}
			}
			// null when the tunnel program could not be started
			if (process != null)
				process.destroy();
		}

		public ProcessGuard start() {
			// The semaphore starts with one permit that the caller takes at once, so the second
			// acquire below waits until the guard thread releases, either after launching or in
			// finally when launch failed.
			final Semaphore semaphore = new Semaphore(1);
			try {
				semaphore.acquire();
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// stopped is set by stop() or by the fast-exit check, and ends the
							// relaunch loop once the current process has exited.
							while (!stopped) {
								Log.i(tag, "start process: " + command);


								long t1 = SystemClock.elapsedRealtime();
								process = new ProcessBuilder(command)
										.redirectErrorStream(true)
										.directory(
												getApplication().getFilesDir())
										.start();
								InputStream out = process.getInputStream();
								(new LogStreamReader(out, tag)).start();

								// Lets start() return once the first process is running; on later
								// passes the extra release only adds permits nobody waits for.
								semaphore.release();
								process.waitFor();

								long t2 = SystemClock.elapsedRealtime();
								// A process launched at t1 = 5000 and gone at t2 = 5400 lived 400
								// ms, so it counts as a failed start and is not relaunched, which
								// prevents a tight restart loop.
								if (t2 - t1 < 1000) {
									Log.w(tag, "process exit too fast, stop guard: "
											+ command);
									stopped = true;
								}
							}
						} catch (InterruptedException e) {
							// stop() interrupts the thread while it is in waitFor, which lands
							// here and kills the child.
							Log.i(tag, "thread interrupt, destroy process: "
									+ command);
							destroyProcess();
						} catch (IOException e) {
							Log.d(tag, "thread io exception");
						} finally {
							// Unblocks start() even when ProcessBuilder.start throws IOException
							// before the first release.
							semaphore.release();
						}
					}
				}, "GuardThread-" + command);
				thread.start();
				semaphore.acquire();
			} catch (InterruptedException e) {
			}
			return this;
		}

		public void stop() {
			// Order matters: the flag prevents relaunch, interrupt breaks waitFor, destroyProcess
			// kills the child, and join waits so no new process appears after stop returns.
			stopped = true;
			thread.interrupt();
			destroyProcess();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Shared teardown for stopTunnel, onStopRequested and a repeated startTunnel; it also installs
	 * a pending tunnel.busy file over the tunnel program.
	 */
	private void cleanupTunnel() {
		if (tunnelGuard != null) {
			tunnelGuard.stop();
			tunnelGuard = null;
		}
		stopSelf();
		OpenVPNService.setVpnStateListener(null);
		
        String srcFile = getApplicationInfo().dataDir + "/tunnel.busy";
        String dstFile = getApplicationInfo().dataDir + "/tunnel";
        
        File stFile = new File(srcFile);
        File tnFile = new File(dstFile);
        
        // Without tunnel.busy there is nothing to install, so cleanup ends here.
        if(stFile==null || !stFile.exists())
        {
        	return;
        }
        
        
        InputStream in = null;
        OutputStream out = null;
        
        // Runs after the guard has stopped, so the program is not running while tunnel.busy is
        // copied over tunnel, deleted, and the copy made executable with chmod 755.
        try {
            in = new FileInputStream(stFile);
            if(tnFile!=null&&tnFile.exists())
            {
            	tnFile.delete();
            }
            out = new FileOutputStream(tnFile);
            new StartupHelper().copyStream(in, out);
            stFile.delete();
            
            ShellExecutor.CommandRunner.run("chmod 755 /data/data/"+getPackageName()+"/tunnel"+"\n");
            
        } catch (Exception e) {
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
      
	}

	@Override
	public void onStopRequested() {
		cleanupTunnel();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}

	/**
	 * Binder handed to clients; its methods share tunnelGuard with cleanupTunnel.
	 */
	private ITunnelService.Stub binder = new ITunnelService.Stub() {
		@Override
		public String startTunnel(String server, String localPort,
				String remotePort, String method, String extra) {
			// A repeated start first tears down the running tunnel, so at most one guard exists.
			if (tunnelGuard != null)
				cleanupTunnel();

			if (tunnelGuard == null) {
				
				String filePath = "/data/data/"+getPackageName()+"/tunnel";
				// sign stays null if the file cannot be read, which forces the branch without
				// extra arguments.
				String sign = null;
				try {
					InputStream is_A = new FileInputStream(filePath);
		            // MD5 of the whole program file, hex-encoded for comparison with
		            // AppConfig.tunnelSignature.
		            byte[] temp_A = org.apache.commons.codec.digest.DigestUtils.md5(is_A);
		            is_A.close();
		            sign = new String(org.apache.commons.codec.binary.Hex.encodeHex(temp_A));
				} catch (IOException e) {
				}
				
				// Extra arguments are only passed to a tunnel binary with the expected signature
				if (extra==null||"".equals(extra)||sign==null||!AppConfig.tunnelSignature.equals(sign)) {
					
					// Each argument is its own array element, so ProcessBuilder runs the program
					// directly with no shell parsing of server or ports.
					String[] args = { dataDirPath + "tunnel",
							"-s", server, 
							   "-p",remotePort,
							   "-b","127.0.0.1",
							   "-l",localPort, 
							   "-k", "TUNNEL_KEY_PLACEHOLDER", 
							   "-m", method,
							   "-t","600"};
					tunnelGuard = new ProcessGuard(args).start();
				} else {
					String[] baseArgs = { dataDirPath + "tunnel",
							"-s", server, 
							   "-p",remotePort,
							   "-b","127.0.0.1",
							   "-l",localPort, 
							   "-k", "TUNNEL_KEY_PLACEHOLDER", 
							   "-m", method,
							   "-t","600"};
					List<String> argList = new ArrayList<String>();
					for(String st:baseArgs)
					{
						argList.add(st);
					}

					// Splits extra on runs of whitespace and appends the pieces after the fixed
					// arguments; for example, "-a  1 -v" adds -a, 1 and -v. Leading whitespace
					// yields an empty first token.
					String extraArgs[] = extra.split("\\s+"); 
					for(String st:extraArgs)
					{
						argList.add(st);
					}
					String[] args = new String[argList.size()];
					argList.toArray(args);
					tunnelGuard = new ProcessGuard(args).start();
				}
				// Lets OpenVPNService call onStopRequested, which runs the same cleanup as
				// stopTunnel.
				OpenVPNService.setVpnStateListener(TunnelService.this);
			}
			// Returns the requested local port unchanged, whether or not the process launched.
			return localPort;
		}

		@Override
		public void stopTunnel() {
			cleanupTunnel();
		}
	};
}
