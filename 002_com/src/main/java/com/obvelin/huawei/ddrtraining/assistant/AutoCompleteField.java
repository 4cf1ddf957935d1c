/*
 * Offers completions from a string list for an SWT control through a JFace content proposal
 * adapter. The constructor builds the provider and adapter together; setProposals later swaps the
 * list, and the listener methods and isOpened pass straight to the adapter.
 */
package com.obvelin.huawei.ddrtraining.assistant;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.widgets.Control;

/**
 * Adds filtered auto-completion proposals to a control. An accepted proposal
 * replaces the content of the control.
 */
public class AutoCompleteField
{
	private SimpleContentProposalProvider proposalProvider;

	private ContentProposalAdapter adapter;

	public void addContentProposalListener(IContentProposalListener listener)
	{
		this.adapter.addContentProposalListener(listener);
	}
	
	public void removeContentProposalListener(IContentProposalListener listener)
	{
		this.adapter.removeContentProposalListener(listener);
	}

	/**
	 * @param control
	 *            Control
	 * @param contentAdapter
	 *            IControlContentAdapter
	 * @param proposals
	 *            String[]
	 */
	public AutoCompleteField(Control control,
			IControlContentAdapter contentAdapter, String[] proposals)
	{

		this.proposalProvider = new SimpleContentProposalProvider(proposals);

		// Filtering makes the provider return only the proposals that match the control's current
		// content, not the whole list.
		this.proposalProvider.setFiltering(true);

		this.adapter = new HisiContentProposalAdapter(control, contentAdapter,
				this.proposalProvider, null, null);

		// Keys typed while the popup is open also reach the control, so its content and the
		// filtered list keep changing together.
		this.adapter.setPropagateKeys(true);

		this.adapter
				.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}

	/**
	 * @param proposals
	 *            String[]
	 */
	public void setProposals(String[] proposals)
	{
		// Changes the provider that the adapter already uses, so later popups offer the new list.
		this.proposalProvider.setProposals(proposals);
	}

	/**
	 * @return boolean
	 */
	public boolean isOpened()
	{
		return this.adapter.isProposalPopupOpen();
	}
}
