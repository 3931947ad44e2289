package noteserver;

import java.util.Locale;

/** Billing for tests alone: makes an account of the stand-in note server paid. */
public final class Billing {

    private Billing() {
    }

    public static void markPaid(NoteServer server, String email, String endDate, int buyType) {
        synchronized (server) {
            NoteServer.Account account = server.accounts.get(email.toLowerCase(Locale.ROOT));
            account.endDate = endDate;
            account.buyType = buyType;
        }
    }
}
