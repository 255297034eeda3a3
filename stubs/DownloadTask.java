// A stand-in for the SMS billing service: it sends nothing and answers "unpaid".

/**
 * The treasure store's purchase: the store sets smsText and smsNumber, runs this on a thread and
 * polls status: 4 while sending, 1 paid, 2 or 3 failed. This stand-in always ends unpaid (2),
 * unless a test has set payForTest; then it grants the purchase through the store's advance(),
 * as a real confirmation would, before answering paid (1).
 */
public class DownloadTask implements Runnable {
    public static String smsText;
    public static String smsNumber;
    public static int status;
    /** Set only by tests, to make a purchase go through. */
    public static boolean payForTest;

    public DownloadTask() {
        // A 1 or 2 left from an earlier purchase must not show before this one is answered.
        status = 4;
    }

    public void run() {
        try {
            // the time a message takes to go out and be answered
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        if (payForTest) {
            _Project.instance.canvas.screen.input.advance();
            status = 1;
        } else {
            status = 2;
        }
    }
}
