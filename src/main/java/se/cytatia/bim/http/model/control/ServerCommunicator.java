/*
 * Turns each server request into a list of name/value pairs and hands it, with a parser for the
 * reply, to one shared message queue. Each method that sends a request fills its own pairs, where
 * "m" carries the same code that is later passed as the dispatch name, and then calls
 * dispatchMessage. dispatchMessage wraps the request in one of two dispatcher types, depending on
 * whether the calling thread is the main thread. The queue policy decides the ordering: most calls
 * use DEFAULT, the clock and ticket syncs take the caller's policy, and the alarm log uses
 * FAST_LANE. The class is reached through getInstance, so every caller shares the same queue.
 */
package se.cytatia.bim.http.model.control;

import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.http.model.parser.BuyTicketsWithKlarnaParser;
import se.cytatia.bim.http.model.parser.ClockSynchParser;
import se.cytatia.bim.http.model.parser.CurrentUserAgreementParser;
import se.cytatia.bim.http.model.parser.GetCreditcardInfoParser;
import se.cytatia.bim.http.model.parser.GetPaidTicketsIfStatusOkParser;
import se.cytatia.bim.http.model.parser.GetRefreshTicketPatternParser;
import se.cytatia.bim.http.model.parser.KlarnaUserDataParser;
import se.cytatia.bim.http.model.parser.LogAlarmParser;
import se.cytatia.bim.http.model.parser.OkToActivateTicketParser;
import se.cytatia.bim.http.model.parser.PreparePaymentParser;
import se.cytatia.bim.http.model.parser.RegisterActiveUserParser;
import se.cytatia.bim.http.model.parser.RegisterCodeParser;
import se.cytatia.bim.http.model.parser.RegisterFetchedDistributedTicketsParser;
import se.cytatia.bim.http.model.parser.RegisterFetchedTicketsParser;
import se.cytatia.bim.http.model.parser.RegisterPhoneParser;
import se.cytatia.bim.http.model.parser.RegisterTicketStatusParser;
import se.cytatia.bim.http.model.parser.SendTicketReceiptParser;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.http.model.parser.TicketTypeParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.datastructure.NameValuePairListBuilder;

public class ServerCommunicator {

	private static final String TAG = "ServerCommunicator";

	private static final boolean DEBUG_THREADS = false;

	/**
	 * Created on the first getInstance call and then reused; the private constructor leaves
	 * getInstance as the only way to obtain an instance.
	 */
	private static ServerCommunicator sInstance;

	/**
	 * Shared by every request sent through the single instance. With the DEFAULT policy, messages
	 * go out one at a time in the order they were queued, and each one waits until the previous
	 * one reports back through onMessageHandled.
	 */
	private ServerMessageQueue mServerMessageQueue = new ServerMessageQueue();

	private ServerCommunicator() {

	}

	/**
	 * Shorthand for the DEFAULT policy, which appends the message to the end of the queue.
	 */
	private void dispatchMessage(String name, List<NameValuePair> params, BimParser parser, InputStream keystore,
			OnHttpModelControlListener completionListener) {
		dispatchMessage(name, params, parser, keystore, completionListener, MessagePolicy.DEFAULT);
	}

	private void dispatchMessage(String name, List<NameValuePair> params, BimParser parser, InputStream keystore,
			OnHttpModelControlListener completionListener, MessagePolicy policy) {

		// Looper.myLooper() equals the main looper only on the main (UI) thread. A background
		// thread without a looper gets null and takes the else branch.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dispatchMessageFromUiThread(name, params, parser, keystore, completionListener, policy);
		} else {
			dispatchMessageFromNonUiThread(name, params, parser, keystore, completionListener, policy);
		}
	}

	private void dispatchMessageFromNonUiThread(String name, List<NameValuePair> params, BimParser parser,
			InputStream keystore, OnHttpModelControlListener completionListener, MessagePolicy policy) {
		BimServerQuestionNonLooperDispatcher dispatcher = new BimServerQuestionNonLooperDispatcher(name, params,
				parser, keystore, completionListener);
		// Both branches queue the message under the same policy; the only difference is the
		// dispatcher type.
		mServerMessageQueue.queue(dispatcher, policy);
	}

	private void dispatchMessageFromUiThread(String name, List<NameValuePair> params, BimParser parser,
			InputStream keystore, OnHttpModelControlListener completionListener, MessagePolicy policy) {
		BimServerQuestionAsyncTaskDispatcher dispatcher = new BimServerQuestionAsyncTaskDispatcher(name, params,
				parser, keystore, completionListener);
		mServerMessageQueue.queue(dispatcher, policy);
	}

	public static ServerCommunicator getInstance() {
		if (sInstance == null) {
			sInstance = new ServerCommunicator();
		}

		return sInstance;
	}

	/**
	 * Builds a link instead of queuing a request. For agreementId 7 the result is the configured
	 * server URL followed by "Agreement.aspx?id=7&v=6.0.5&l=" and the current language code. This
	 * method applies no encoding to the appended values.
	 */
	public String buildUserAgreementUrl(int agreementId) {
		StringBuilder builder = new StringBuilder();
		builder.append(BimConstants.getInstance().getServerUrl())
				.append("Agreement.aspx?")
				.append("id=").append(agreementId)
				.append("&v=").append("6.0.5")
				.append("&l=").append(Localizer.getLanguage());

		return builder.toString();
	}

	public void buyTicketsWithKlarna(String activationId, String os, String os_version, String customerNumber,
			String giftVoucher, InputStream keystore, OnHttpModelControlListener compListener) {

		// Here the activation id goes under "g", as in getKlarnaUserData and registerActiveUser;
		// other requests send it under "t" or "p3".
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "bt16")
				.append("g", activationId)
				.append("p0", os)
				.append("p1", os_version)
				.append("p2", customerNumber)
				.append("p3", giftVoucher)
				.getList();

		dispatchMessage("bt16", params, new BuyTicketsWithKlarnaParser(), keystore, compListener);
	}

	public void getCreditCardInfoAsync(String os, String os_version, String activationId,
			OnHttpModelControlListener compListener, InputStream keystore) {

		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "ci18")
				.append("p0", os)
				.append("p1", os_version)
				.append("t", activationId).getList();

		dispatchMessage("ci18", params, new GetCreditcardInfoParser(), keystore, compListener);

	}

	public void getCurrentUserAgreementAsync(String os, String os_version, OnHttpModelControlListener compListener,
			InputStream keystore) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "ua93")
				.append("p0", os)
				.append("p1", os_version)
				.getList();

		dispatchMessage("ua93", params, new CurrentUserAgreementParser(), keystore, compListener);
	}

	public void getKlarnaUserData(String os, String activationId, OnHttpModelControlListener compListener,
			InputStream keystore) {

		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "gu55")
				.append("g", activationId)
				.append("p0", os)
				.getList();

		dispatchMessage("gu55", params, new KlarnaUserDataParser(), keystore, compListener);
	}

	/**
	 * Package-level access, so other classes in this package can reach the shared queue and its
	 * package-level pause and history methods.
	 */
	ServerMessageQueue getMessageQueue() {
		return mServerMessageQueue;
	}

	public void getOkToActivateTicket(String os, String os_version, String activationId, String ticketId,
			String ticketUuid, OnHttpModelControlListener compListener, InputStream keystore) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "ac43")
				.append("p0", os)
				.append("p1", os_version)
				.append("p3", activationId)
				.append("p4", ticketId)
				.append("p5", ticketUuid)
				.getList();

		dispatchMessage("ac43", params, new OkToActivateTicketParser(), keystore, compListener);
	}

	public void getTicketTypesAsync(String os, String os_version, String activationId,
			OnHttpModelControlListener compListener,
			InputStream keystore) {

		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "td21")
				.append("p0", os)
				.append("p1", os_version)
				.append("t", activationId).getList();

		dispatchMessage("td21", params, new TicketTypeParser(), keystore, compListener);
	}

	public void logAlarmWarning(String os, String os_version, String activationId, String description,
			InputStream keystore, OnHttpModelControlListener compListener) {

		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "lw81")
				.append("p0", os)
				.append("p1", os_version)
				.append("p2", "W")
				.append("p3", activationId)
				.append("p4", description)
				.getList();

		// With FAST_LANE the queue calls send(null) at once. This warning therefore skips the
		// line, goes out even while the queue is paused, is never added to the queue's list, and
		// cannot be cancelled by name.
		dispatchMessage("lw81", params, new LogAlarmParser(), keystore, compListener,
				MessagePolicy.FAST_LANE);
	}

	public void preparePayment(String os, String os_version, String customerNumber, String activationId, String mobileOrCard,
			String[] referenceTexts, String fullName, String ticketIds, InputStream keystore,
			boolean forceMobile, OnHttpModelControlListener onHttpModelControlListener) {

		// A null customerNumber is sent as an empty string and forceMobile becomes "T" or "F". All
		// other values are passed as given.
		NameValuePairListBuilder builder = NameValuePairListBuilder.createBuilder()
				.append("m", "pw56")
				.append("p0", os)
				.append("p1", os_version)
				.append("p3", activationId)
				.append("p4", mobileOrCard)
				.append("p5", customerNumber == null ? "" : customerNumber)
				.append("p6", forceMobile ? "T" : "F")
				.append("p7", fullName)
				.append("p9", ticketIds)
				.append("u", BimConstants.PHONE_MODEL)
				.append("o", BimConstants.OS_VERSION);

		// Each reference text adds one more pair after the fixed ones, in array order. A null
		// array throws NullPointerException here.
		for (String refText : referenceTexts) {
			builder.append("p4", refText);
		}

		List<NameValuePair> params = builder.getList();
		dispatchMessage("pw56", params, new PreparePaymentParser(), keystore, onHttpModelControlListener);
	}

	public void refreshTicketPatternAsync(String os, String os_version, String activationId, String ticketId,
			String ticketGUID, OnHttpModelControlListener compListener, InputStream keystore) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "ar17")
				.append("p0", os)
				.append("p1", os_version)
				.append("p3", activationId)
				.append("p4", ticketId)
				.append("p5", ticketGUID)
				.getList();

		dispatchMessage("ar17", params, new GetRefreshTicketPatternParser(), keystore, compListener);
	}

	public void registerActivationCodeAsync(String os, String os_version, String activationCode,
			OnHttpModelControlListener compListener, InputStream keystore) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "qp87")
				.append("p0", os)
				.append("p1", os_version)
				.append("p3", activationCode)
				.getList();

		dispatchMessage("qp87", params, new RegisterCodeParser(), keystore, compListener);
	}

	public void registerActiveUser(String activationId, String os, OnHttpModelControlListener compListener,
			InputStream keystore) {

		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "ra51")
				.append("g", activationId)
				.append("p0", os)
				.getList();

		dispatchMessage("ra51", params, new RegisterActiveUserParser(), keystore, compListener);
	}

	public void registerFetchedTicketsAsync(String os, String os_version, String ticketIds,
			OnHttpModelControlListener compListener, InputStream keystore) {
		// All ticket ids travel as one string under p2. Any splitting of that string is left to
		// the caller's format.
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "f33")
				.append("p0", os)
				.append("p1", os_version)
				.append("p2", ticketIds)
				.getList();

		dispatchMessage("f33", params, new RegisterFetchedTicketsParser(), keystore, compListener);
	}

	public void registerPhoneAsync(String os, String os_version, OnHttpModelControlListener compListener,
			InputStream keystore) {
		// Besides os and os_version, this request sends the device model and OS version constants
		// under "u" and "o".
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "rp37")
				.append("p0", os)
				.append("p1", os_version)
				.append("u", BimConstants.PHONE_MODEL)
				.append("o", BimConstants.OS_VERSION)
				.getList();

		dispatchMessage("rp37", params, new RegisterPhoneParser(), keystore, compListener);
	}

	public void registerTicketStatus(String os, String os_version,
			ArrayList<StatusReportType> statuses, InputStream keystore,
			OnHttpModelControlListener compListener) {

		// Each status adds a group of four pairs, p2 to p5, in that order. For example, two
		// statuses give eight pairs after the four header pairs. Only this request also sends the
		// language under "l".
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(new BasicNameValuePair("m", "s14"));
		valuePairs.add(new BasicNameValuePair("l", Localizer.getLanguage()));
		valuePairs.add(new BasicNameValuePair("p0", os));
		valuePairs.add(new BasicNameValuePair("p1", os_version));

		for (int i = 0; i < statuses.size(); i++) {
			StatusReportType status = statuses.get(i);
			valuePairs.add(new BasicNameValuePair("p2", status.getTicketId()));
			valuePairs.add(new BasicNameValuePair("p3", status.getTicketUuid()));
			valuePairs.add(new BasicNameValuePair("p4", String.valueOf(status.getStatusType())));
			valuePairs.add(new BasicNameValuePair("p5", String.valueOf(status.getServerLocalTime())));
		}

		// Cancels every ticket sync (sendTicketSync dispatches under "ts78"), whether it is queued
		// or in flight. A cancelled head stays in the queue until it reports back; all other
		// matches are removed. Only then is the status report queued.
		mServerMessageQueue.cancelOngoingAndQueuedMessages("ts78");
		dispatchMessage("s14", valuePairs, new RegisterTicketStatusParser(), keystore, compListener);
	}

	public void reportFetchedDistributedTicketsAsync(String os, String os_version,
			List<String[]> ticketIdsWithGuids, InputStream keystore,
			OnHttpModelControlListener compListener) {
		NameValuePairListBuilder builder = NameValuePairListBuilder.createBuilder()
				.append("m", "f34")
				.append("p0", os)
				.append("p1", os_version);

		// Only the first two elements of each array are read, as id then GUID. An array shorter
		// than two throws ArrayIndexOutOfBoundsException.
		for (String[] idGuidPair : ticketIdsWithGuids) {
			builder.append("p2", idGuidPair[0]);
			builder.append("p3", idGuidPair[1]);
		}

		dispatchMessage("f34", builder.getList(), new RegisterFetchedDistributedTicketsParser(), keystore, compListener);
	}

	public void sendClockSync(MessagePolicy policy, String os, String os_version, int tickets_autosync_version,
			long mTicketAutoSyncUpdatedDate, InputStream keystore, OnHttpModelControlListener compListener) {

		// Both numbers are sent as their decimal text, so a version of 3 becomes "3".
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "cs42")
				.append("p0", os)
				.append("p1", os_version)
				.append("p2", String.valueOf(tickets_autosync_version))
				.append("p3", String.valueOf(mTicketAutoSyncUpdatedDate)).getList();

		// The policy comes from the caller. REPLACE cancels any clock sync that is queued or in
		// flight before queuing this one. IGNORE_IF_ONGOING drops this one when a message with the
		// same name, compared ignoring case, is already in the queue.
		dispatchMessage("cs42", params, new ClockSynchParser(), keystore, compListener, policy);
	}

	public void sendGetPaidTicketsIfStatusOkAsync(String os, String os_version, String activationId,
			OnHttpModelControlListener compListener, InputStream keystore) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder()
				.append("m", "qc59")
				.append("p0", os)
				.append("p1", os_version)
				.append("p3", activationId)
				.getList();

		dispatchMessage("qc59", params, new GetPaidTicketsIfStatusOkParser(), keystore, compListener);
	}

	public void sendTicketReceipt(String os, String os_version, String activationId, String mobileOrEmail,
			OnHttpModelControlListener compListener, InputStream keystore) {
		List<NameValuePair> params = NameValuePairListBuilder.createBuilder().append("m", "tr63")
				.append("p0", os)
				.append("p1", os_version)
				.append("p3", activationId)
				.append("p4", mobileOrEmail)
				.getList();

		dispatchMessage("tr63", params, new SendTicketReceiptParser(), keystore, compListener);
	}

	public void sendTicketSync(MessagePolicy policy, String os, String os_version, String functionId,
			String distributorId, InputStream keystore, ArrayList<Ticket> tickets,
			ArrayList<Ticket> ticketsToDispose, OnHttpModelControlListener compListener) {

		// Kept tickets add p3/p4 pairs and disposed tickets add p5/p6 pairs, each id followed by
		// its GUID. p7 and "o" come after both loops. With one kept ticket and one disposed ticket
		// the list holds 4 + 2 + 2 + 2 = 10 pairs.
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(new BasicNameValuePair("m", "ts78"));
		valuePairs.add(new BasicNameValuePair("p0", os));
		valuePairs.add(new BasicNameValuePair("p1", os_version));
		valuePairs.add(new BasicNameValuePair("p2", functionId));

		for (Ticket ticket : tickets) {
			valuePairs.add(new BasicNameValuePair("p3", ticket.getTicketId()));
			valuePairs.add(new BasicNameValuePair("p4", ticket.getTicketGUID()));
		}

		for (Ticket ticket : ticketsToDispose) {
			valuePairs.add(new BasicNameValuePair("p5", ticket.getTicketId()));
			valuePairs.add(new BasicNameValuePair("p6", ticket.getTicketGUID()));
		}

		valuePairs.add(new BasicNameValuePair("p7", distributorId));
		valuePairs.add(new BasicNameValuePair("o", BimConstants.OS_VERSION));

		// Because the name is "ts78", a later registerTicketStatus call cancels this message
		// whether it is still queued or already in flight.
		dispatchMessage("ts78", valuePairs, new TicketSynchParser(), keystore, compListener, policy);
	}
}
