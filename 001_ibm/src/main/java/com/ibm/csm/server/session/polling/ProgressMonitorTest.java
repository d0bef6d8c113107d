/*
 * Runs the static combineResults merge on one input result that holds two mocked relationships,
 * plus two pairs listed in the same order. The three tests differ only in which results carry
 * message keys. Each checks the merged status, whether per-pair sub-results are built, and that
 * both relationships come back.
 */
package com.ibm.csm.server.session.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.db.objects.PairLocal;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;

public class ProgressMonitorTest {

	
	/**
	 * One sub-result succeeds and one fails, while the rolled-up input carries an error key.
	 * combineResults should copy that failure and build sub-results in the same order as the
	 * pairs.
	 */
	@Test
	public void testCombineResultsMixed() throws Exception {
		RelationshipResult overall = new RelationshipResult();
		
		RelationshipResult successful = new RelationshipResult();
		// The message-key constructor is expected to make this sub-result report failure, while
		// the no-argument one above stays successful.
		RelationshipResult failed = new RelationshipResult( "IWNH1002E", new String[] {} );

		overall.setMsgKey("IWNH1001E");
		// combineResults matches sub-results to relationships by array index, so successful goes
		// with relSuc and failed goes with relFailed.
		overall.setTheResults(new RelationshipResult[] {successful, failed})	;
		
		ESSContinuousRelationship relSuc = mock( ESSContinuousRelationship.class );
		ESSContinuousRelationship relFailed = mock( ESSContinuousRelationship.class );
		
	
		when ( relSuc.getSource() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX101:VOL:0000" ) );
		when ( relSuc.getTarget() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX102:VOL:0000" ) );
		// A zero sync count keeps combineResults from filling in tracks from the pair's source
		// capacity. It does that only for negative counts, so the pairs' sizes are never read.
		when ( relSuc.getTotalSyncCount() ).thenReturn( (long) 0 );

		when ( relFailed.getSource() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX101:VOL:0001" ) );
		when ( relFailed.getTarget() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX102:VOL:0001" ) );
		when ( relFailed.getTotalSyncCount() ).thenReturn( (long) 0 );

		overall.setTheRelationships(new Relationship<?, ?>[] {relSuc, relFailed});
		
		ArrayList<RelationshipResult> results = new ArrayList<RelationshipResult>();
		results.add(overall);
		// These pairs use the same volume IDs as the mocked relationships, so each pair's
		// source-to-target key should find its relationship. The order of this list sets the order
		// of the merged arrays.
		Collection<PairLocal> pairsByOrder = new ArrayList<PairLocal>();
		pairsByOrder.add(new PairLocal("DS8000:2107.FX101:VOL:0000", "DS8000:2107.FX102:VOL:0000",
										"driverid", "session", "H1-H2" ) );
		pairsByOrder.add(new PairLocal("DS8000:2107.FX101:VOL:0001", "DS8000:2107.FX102:VOL:0001",
										"driverid", "session", "H1-H2" ) );
		
		// combineResults is static, so the test needs no scheduler, state manager or session
		// setup.
		RelationshipResult res =  ProgressMonitor.combineResults(results,  pairsByOrder);
		assertFalse(res.isSuccessful());
		assertNotNull( res.getTheResults());
		assertEquals(2, res.getTheResults().length);
		assertNotNull ( res.getTheRelationships());
		assertEquals(2, res.getTheRelationships().length);
		// Index 0 follows the first pair, so the successful sub-result must come first.
		assertTrue(res.getTheResults()[0].isSuccessful());
		assertFalse(res.getTheResults()[1].isSuccessful());
	}
	
	/**
	 * With no message key on the input, combineResults keeps the overall result successful and
	 * never sets sub-results, so only the relationship array is filled.
	 */
	@Test
	public void testCombineResultsSuccessful() throws Exception {
		RelationshipResult overall = new RelationshipResult();
		
		RelationshipResult successful1 = new RelationshipResult();
		RelationshipResult successful2 = new RelationshipResult();

		// These successful sub-results are ignored, because sub-results are only mapped when some
		// input has failed.
		overall.setTheResults(new RelationshipResult[] {successful1, successful2})	;
		
		ESSContinuousRelationship relSuc = mock( ESSContinuousRelationship.class );
		ESSContinuousRelationship relFailed = mock( ESSContinuousRelationship.class );
		
	
		when ( relSuc.getSource() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX101:VOL:0000" ) );
		when ( relSuc.getTarget() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX102:VOL:0000" ) );
		when ( relSuc.getTotalSyncCount() ).thenReturn( (long) 0 );

		when ( relFailed.getSource() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX101:VOL:0001" ) );
		when ( relFailed.getTarget() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX102:VOL:0001" ) );
		when ( relFailed.getTotalSyncCount() ).thenReturn( (long) 0 );

		overall.setTheRelationships(new Relationship<?, ?>[] {relSuc, relFailed});
		
		ArrayList<RelationshipResult> results = new ArrayList<RelationshipResult>();
		results.add(overall);
		Collection<PairLocal> pairsByOrder = new ArrayList<PairLocal>();
		pairsByOrder.add(new PairLocal("DS8000:2107.FX101:VOL:0000", "DS8000:2107.FX102:VOL:0000",
										"driverid", "session", "H1-H2" ) );
		pairsByOrder.add(new PairLocal("DS8000:2107.FX101:VOL:0001", "DS8000:2107.FX102:VOL:0001",
										"driverid", "session", "H1-H2" ) );
		
		RelationshipResult res =  ProgressMonitor.combineResults(results,  pairsByOrder);
		assertTrue(res.isSuccessful());
		// Null here shows that no per-pair results were attached when nothing failed.
		assertNull( res.getTheResults());
		assertNotNull ( res.getTheRelationships());
		assertEquals(2, res.getTheRelationships().length);
	}
	
	/**
	 * Both sub-results carry error keys, so both merged entries should report failure in pair
	 * order.
	 */
	@Test
	public void testCombineResultsFailed() throws Exception {
		RelationshipResult overall = new RelationshipResult();
		
		RelationshipResult failed1 = new RelationshipResult( "IWNH1002E", new String[] {} );
		RelationshipResult failed2 = new RelationshipResult( "IWNH1002E", new String[] {} );

		overall.setMsgKey("IWNH1001E");
		overall.setTheResults(new RelationshipResult[] {failed1, failed2})	;
		
		ESSContinuousRelationship relSuc = mock( ESSContinuousRelationship.class );
		ESSContinuousRelationship relFailed = mock( ESSContinuousRelationship.class );
		
	
		when ( relSuc.getSource() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX101:VOL:0000" ) );
		when ( relSuc.getTarget() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX102:VOL:0000" ) );
		when ( relSuc.getTotalSyncCount() ).thenReturn( (long) 0 );

		when ( relFailed.getSource() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX101:VOL:0001" ) );
		when ( relFailed.getTarget() ).thenReturn( new ESSVolumeIdentification( "DS8000:2107.FX102:VOL:0001" ) );
		when ( relFailed.getTotalSyncCount() ).thenReturn( (long) 0 );

		overall.setTheRelationships(new Relationship<?, ?>[] {relSuc, relFailed});
		
		ArrayList<RelationshipResult> results = new ArrayList<RelationshipResult>();
		results.add(overall);
		Collection<PairLocal> pairsByOrder = new ArrayList<PairLocal>();
		pairsByOrder.add(new PairLocal("DS8000:2107.FX101:VOL:0000", "DS8000:2107.FX102:VOL:0000",
										"driverid", "session", "H1-H2" ) );
		pairsByOrder.add(new PairLocal("DS8000:2107.FX101:VOL:0001", "DS8000:2107.FX102:VOL:0001",
										"driverid", "session", "H1-H2" ) );
		
		RelationshipResult res =  ProgressMonitor.combineResults(results,  pairsByOrder);
		assertFalse(res.isSuccessful());
		assertNotNull( res.getTheResults());
		assertEquals(2, res.getTheResults().length);
		assertNotNull ( res.getTheRelationships());
		assertEquals(2, res.getTheRelationships().length);
		// Both indexes fail, because each relationship is mapped to its own failed sub-result.
		assertFalse(res.getTheResults()[0].isSuccessful());
		assertFalse(res.getTheResults()[1].isSuccessful());
	}
}
