package fi.dormeza.vowifi.application.utils;

/**
 * Runs when a scan has not answered in time and tries once more to scan.
 */
public final class ScanTimeoutTask implements Runnable
{
   final WlanScanner scanner;
   
   public ScanTimeoutTask(WlanScanner scanner) {
	    this.scanner = scanner;
   }
   
   public final void run()
   {
	  // Exceptions are swallowed so a timeout never crashes the posting thread.
	  try {
		  // If a new scan cannot be started, report failure and release the wake lock
		  if (!NetworkUtils.startWifiScan(scanner.context)) {
			   scanner.finish(false);
	           scanner.wakeLock.release();
		  }
	  } catch (Exception e) {
		  
	  }
   }
}
