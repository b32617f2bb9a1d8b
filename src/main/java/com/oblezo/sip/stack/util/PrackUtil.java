/*
 * Helpers for reliable provisional responses (100rel) in SIP dialogs. The dialog's reliable PR
 * data is a long[] of received RSeq values on the receiving side, used by doesPrackSend. On the
 * sending side it is a ServerUnackPRList, used by sendReliablePR and removeFromUnack.
 * sendReliablePR numbers and sends a 1xx response and schedules a RelRespTimerJob on SipTimer,
 * which resends it at doubling intervals. removeFromUnack cancels that job when a PRACK with a
 * matching RAck arrives; a job that runs out of resends reports PRACKTimeout through the dialog's
 * callbacks.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.RAck;
import com.oblezo.sip.stack.message.RSeq;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.TransactionState;

import java.util.ArrayList;

public abstract class PrackUtil 
{
	/**
	 * true if the header "Supported" contains a '100rel' tag.
	 */
	public static boolean hasSupported100rel(SipMessage msg) throws SipException
	{
		return Supported.hasOption(msg.getSupported(), "100rel");
	}

	/**
	 * true if the header "Require" contains a '100rel' tag.
	 */
	public static boolean hasRequire100rel(SipMessage msg) throws SipException
	{
		return Require.hasOption(msg.getRequires(), "100rel");
	}
	
	/**
	 * Only the method and the RAck header are filled in, with RAck built from the response's RSeq
	 * and CSeq; a response without RSeq is rejected with SipException.
	 */
	public static SipRequest buildPRACK(SipResponse prov) throws SipException
	{
		CSeq cs = prov.getCSeq();
		RSeq rs = prov.getRSeq();
		if (rs == null) throw new SipException("Can't build PRACK - response without RSeq\n" + prov);
		SipRequest prack = new SipRequest();
		prack.setMethod("PRACK");		
		prack.setRAck(new RAck(rs, cs));
		return prack;
	}
	
	/**
	 * Records the RSeq of a received rel.prov.response in the dialog;
	 * returns true if this RSeq was already received.
	 */
	public static boolean doesPrackSend(Dialog dialog, SipResponse prov) throws SipException
	{
		// Grows the array by one per new RSeq: with {70, 71} stored, RSeq 72 gives {70, 71, 72}
		// and false, while 71 returns true and leaves the array unchanged.
		long[] list = (long[]) dialog.getReliablePRData();
		long rseq = prov.getRSeq().getSequenceNumber();
		if(list == null) {
			dialog.setReliablePRData(new long[] {rseq});
			return false;
		}
		for(int i=0; i<list.length; i++) 
			if(list[i] == rseq) return true;
		long[] list2 = new long[list.length + 1];
		System.arraycopy(list, 0, list2, 0, list.length);
		list2[list.length] = rseq;
		dialog.setReliablePRData(list2);
		return false;
	}
	
	/**
	 * @return ServerUnackPRList
	 */
	
	public static ServerUnackPRList createServerUnackPR()
	{
		// RSeq numbering for the dialog starts at the fixed value 0x46, which also becomes
		// firstRSeq.
		return new ServerUnackPRList(0x46L);
	}

	/**
	 * send reliable provisioning response - 
	 * build RSeq and add Require header, add at unack List
	 * 
	 * @param resp - response to be sent
	 */
	
	public static void sendReliablePR(Dialog dialog, SipResponse resp) throws SipException
	{
		ServerUnackPRList unack = (ServerUnackPRList) dialog.getReliablePRData();		
		// No further reliable provisional response may be sent while the first one is still listed
		// as unacknowledged.
		if(unack.isFirstRespUnack()) 
			throw new SipException ("Can't send rel.prov.response, the first one is unacknowledged");
		long nextRSeq;
		// The RSeq is taken under the list's lock so concurrent senders get distinct numbers.
		synchronized (unack) { nextRSeq = unack.nextRSeq++; }
		ServerInviteTransaction st = (ServerInviteTransaction)dialog.getInitialTransaction();
		// The job starts at transmission counter 1, giving a 500 ms first wait; it joins the unack
		// list before the response goes out so a PRACK arriving at once can find it, and a
		// duplicate RSeq returns without sending.
		RelRespTimerJob sti = new RelRespTimerJob(nextRSeq, resp, dialog, st, 1);
		if(!unack.add(sti)) 
			return;
		// The response is unlocked before its RSeq and Require headers are edited; Require: 100rel
		// is added only if not already present.
		resp.unlock();
		resp.setRSeq(new RSeq(nextRSeq));
		if(!Require.hasOption(resp.getRequires(), "100rel"))
			resp.addHeader(new Require("100rel"), false);
		st.sendResponse(resp);
		// Retransmission is scheduled only after the first send has returned.
		SipTimer.insert(sti, sti.getInterval());
	}
	
	public static boolean removeFromUnack(Dialog dialog, SipRequest ack) throws SipException
	{
		ServerUnackPRList unack = (ServerUnackPRList) dialog.getReliablePRData();
		if(unack == null) return false;
		// Matches on the RSeq in the PRACK's RAck; false means there is no unack list or no
		// pending response with that RSeq, as with a repeated PRACK.
		long rseq = ack.getRAck().getRSequenceNumber();
		RelRespTimerJob sti = unack.remove(rseq);
		if(sti == null) return false;
		SipTimer.remove(sti);
		return true;
	}

	public static void checkIf2xxCanBeUsed(Dialog d) throws SipException {
		
	}
	
	/**
	 * List of unacknowledged 1xx-rel responses 
	 * stored as the dialog's reliable PR data
	 */ 
	
	public static class ServerUnackPRList
	{
		/**
		 * Next RSeq to hand out; read and incremented by sendReliablePR under this object's lock.
		 */
		long nextRSeq;	
		/**
		 * RSeq of the first reliable response; while its job is still listed, isFirstRespUnack
		 * makes sendReliablePR refuse further sends.
		 */
		long firstRSeq;
		/**
		 * Pending jobs in the order added; only the long constructor creates this list, so the
		 * no-argument constructor leaves it null.
		 */
		ArrayList<RelRespTimerJob> unackList;
		
		public ServerUnackPRList()
		{			
		}
		
		public ServerUnackPRList(long nextRSeq)
		{			
			this.nextRSeq = nextRSeq;
			this.firstRSeq = nextRSeq;
			unackList = new ArrayList<RelRespTimerJob>();
		}
		
		public boolean isFirstRespUnack()
		{
			synchronized (this) {
				for(int i=0; i<unackList.size(); i++) {
					RelRespTimerJob t = (RelRespTimerJob) unackList.get(i);			
					if(t.rseq == firstRSeq) 
						return true;
				}
				return false;
			}
		}
				
		/**
		 * Linear search by RSeq; returns the removed job, or null when no job has that RSeq.
		 */
		public RelRespTimerJob remove(long rseq)
		{
			synchronized (this) {
				int i = 0;
				for(; i<unackList.size(); i++) {
					RelRespTimerJob t = (RelRespTimerJob) unackList.get(i);			
					if(t.rseq == rseq) break;
				}
				return (RelRespTimerJob)(i<unackList.size() ? unackList.remove(i):null);
			}
		}
				
		/**
		 * Refuses a job whose RSeq is already listed, returning false without adding it.
		 */
		public boolean add(RelRespTimerJob sti)
		{
			synchronized (this) {
				int i = 0;
				for(; i<unackList.size(); i++) {
					RelRespTimerJob t = (RelRespTimerJob) unackList.get(i);			
					if(t.rseq == sti.rseq) return false;
				}
				unackList.add(sti);
			}
			return true;
		}
	}
	
	/**
	 * resending unacknowledged 1xx-rel responses at server side.
	 * TimerJob is repeated until receiving PRACK request or timeout 
	 *
	 */
	
	public static class RelRespTimerJob extends MVTimerJob
	{
		/**
		 * The counter starts at 1 and is incremented before each resend, so counters 2 through 7
		 * each resend once: at most seven sends in all before PRACKTimeout.
		 */
		final static int MAX_TRANSMISSION_COUNTER = 7;
		
		long rseq;		
		SipResponse response;
		Dialog dialog;
		ServerInviteTransaction st;
		
		int transmissionCounter;
		int interval;

		public RelRespTimerJob(long rseq, SipResponse response, Dialog dialog,
				ServerInviteTransaction st, int transmissionCounter) {
			
			super(true, true);
			this.rseq = rseq;
			this.response = response;
			this.dialog = dialog;
			this.st = st;
			this.transmissionCounter = transmissionCounter;
			interval = getInterval(transmissionCounter);
		}

		public long getRseq() {
			return rseq;
		}

		public SipResponse getResponse() {
			return response;
		}

		public Dialog getDialog() {
			return dialog;
		}

		public ServerInviteTransaction getTransaction() {
			return st;
		}
		
		public int getInterval()
		{
			return interval;
		}

		public int getTransmissionCounter() {
			return transmissionCounter;
		}
		
		public long process()
		{
			// Stops without resending once the server transaction has reached COMPLETED or any
			// later state.
			if(st.getState().ordinal() >= TransactionState.COMPLETED.ordinal()) return 0; // transaction completed
			transmissionCounter++;				
			// Past the limit the job stops; PRACKTimeout is reported unless the dialog is already
			// terminated.
			if(transmissionCounter > MAX_TRANSMISSION_COUNTER) {
				if(dialog.getState() == DialogState.TERMINATED) return 0;
				dialog.getServerDialogPRACKCallbacks().PRACKTimeout(dialog); // timeout PRACK
				return 0;
			}
			try {
				st.sendResponse(response);
			} catch (Throwable e) {
				// A failed resend ends retransmission, drops the pending job and reports a PRACK timeout.
				try {
					((ServerUnackPRList) dialog.getReliablePRData()).remove(rseq);
				} catch (Throwable t) {
				}
				if(dialog.getState() != DialogState.TERMINATED)
					dialog.getServerDialogPRACKCallbacks().PRACKTimeout(dialog);
				return 0; // fatal error resending
			}				
			// A positive return is the wait before the next run, as the trailing comment says;
			// after the first resend the counter is 2 and the wait is 1000 ms.
			interval = getInterval(transmissionCounter);
			return interval; // wait next timeout
		}
		
		/**
		 * Counters 1 through 6 map to 500, 1000, 2000, 4000, 8000 and 16000 ms; any other counter,
		 * including 7, gives 500.
		 */
		public static int getInterval(int transmissionCounter)
		{
			int interval = 500;
			switch (transmissionCounter) {				
				case 2:
					interval = 1000;
					break;
				case 3:
					interval = 2000;
					break;
				case 4:
					interval = 4000;
					break;
				case 5:
					interval = 8000;
					break;
				case 6:
					interval = 16000;
					break;
			}
			return interval;
		}
		
	}
}
