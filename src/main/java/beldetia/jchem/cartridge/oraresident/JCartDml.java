package beldetia.jchem.cartridge.oraresident;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oraresident.dml.IndexDml;
import beldetia.jchem.cartridge.oraresident.dml.IndexTableDml;
import beldetia.jchem.cartridge.oraresident.dml.UpdateLogProcessor;
import beldetia.jchem.cartridge.oraresident.jcservcli.LocalDuplicateSearchResult;
import beldetia.jchem.cartridge.oraresident.util.CxOptions;
import beldetia.jchem.cartridge.oraresident.util.MdMetaDataSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.Debug;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.ErrorTableSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Dml;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertFpReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class JCartDml implements Debug {
	private static JCartLogger logger = JCartLogger.getLogger(JCartDml.class);
	/**
	 * Request and response objects are static and shared by every method here. Entry points reset
	 * or replace them before use, and helpers such as insertSingleMolIntoJcTable, deleteMds and
	 * updateErrorTable read responseData implicitly, so the order of calls within one operation
	 * matters.
	 */
	private static InsertReqData requestData = new InsertReqData(new InputData((String) null));
	private static InsertFpReqData fpRequestData = new InsertFpReqData();
	private static InsertRespData responseData = new InsertRespData();
	private static UpdateLogProcessor updateLogProcessor = new UpdateLogProcessor();

	private JCartDml() {
	}

	private static int perfectSearchForDuplicate(JccIndexDescriptor idxDescriptor, int cdIdToUpdate) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("requestData.structure=" + requestData.getStructure());
			logger.debug("responseData.structure=" + responseData.structure);
			logger.debug("responseData.smilesOrSmarts=" + responseData.smilesOrSmarts);
		}
		// No duplicate search is done for a non-query index when a SMILES is present but there is
		// no structure or the SMILES is empty. Such entries are never reported as duplicates.
		if (!idxDescriptor.isQueryIndex() && responseData.smilesOrSmarts != null
				&& (responseData.structure == null || JCartBasicSqlFunctions.isEmptySmiles(responseData.smilesOrSmarts))) {
			return -1;
		}

		LocalDuplicateSearchResult perfectScanResult = new LocalDuplicateSearchResult(idxDescriptor, responseData.structure,
				responseData.smilesOrSmarts, responseData.flags, 1, null, responseData.hashCode, responseData.tautomerHashCode);
		try {
			byte[][] res = perfectScanResult.getNextHits();
			while (res != null) {
				for (int ix = 0; ix < res.length; ix++) {
					int cdId = perfectScanResult.getCdId(res[ix]);
					// The row being updated is excluded so a structure does not match itself.
					// Callers pass -1 on insert so that no row is excluded.
					if (cdId != cdIdToUpdate) {
						return cdId;
					}
				}
				res = perfectScanResult.getNextHits();
			}
			return -1;
		} finally {
			perfectScanResult.dispose();
		}
	}

	private static String perfectSearchForDuplicate(JccIndexDescriptor idxDescriptor, String rowidToUpdate) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("requestData.structure=" + requestData.getStructure());
			logger.debug("responseData.structure=" + responseData.structure);
			logger.debug("responseData.smilesOrSmarts=" + responseData.smilesOrSmarts);
			logger.debug("responseData.flags=" + responseData.flags);
		}
		if (!idxDescriptor.isQueryIndex() && responseData.smilesOrSmarts != null
				&& (responseData.structure == null || JCartBasicSqlFunctions.isEmptySmiles(responseData.smilesOrSmarts))) {
			return null;
		}

		TableScan perfectScanResult = new LocalDuplicateSearchResult(idxDescriptor, responseData.structure,
				responseData.smilesOrSmarts, responseData.flags, 1, null, responseData.hashCode, responseData.tautomerHashCode);
		try {
			byte[][] res = perfectScanResult.getNextHits();
			while (res != null) {
				for (int ix = 0; ix < res.length; ix++) {
					String matchingRowid = ByteArrayConverterUtil.convertToString(res[ix]);
					// A null rowid means an insert, so any hit is a duplicate. Otherwise a hit on
					// the updated row itself is skipped.
					if (rowidToUpdate == null || !matchingRowid.equals(rowidToUpdate)) {
						return matchingRowid;
					}
				}
				res = perfectScanResult.getNextHits();
			}
			return null;
		} finally {
			perfectScanResult.dispose();
		}
	}

	/** Return value is the potentially invalid error, to be used by jchem.
	 * <table summary="">
	 * <tr><td>No error occurred</td><td>no call</td></tr>
	 * <tr><td>Any error occurred</td><td>throw</td></tr>
	 * <tr><td>Invalid structure, structureFromatException, but indexErrorHandling= nfp</td><td>let'er ride with zeroFPs</td></tr>
	 * <tr><td>Invalid structure for other than structureFormatException</td><td>throw</td></tr>
	 * <tr><td>Invalid or duplicate structure (dup.filtering)</td><td>return message</td></tr>
	 * </table>
	 */
	public static String insertMolIntoIndexTable(String structure, String idxSchema, String idxName, String idxPartition, String tblSchema,
			String tblName, String colName, String colType, String rid) throws Exception {
		return insertMolIntoIndexTable(new InputData(structure), idxSchema, idxName, idxPartition, tblSchema, tblName, colName, colType,
				rid);
	}

	public static String insertMolIntoIndexTable(InputData inputData, String idxSchema, String idxName, String idxPartition, String tblSchema,
			String tblName, String colName, String colType, String rid) throws Exception {
		try {
			JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema,
					idxName, idxPartition);
			if (idxDescriptor.isJChemTable()) {
				return null;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("inserting mol");
				logger.debug("inputData:" + inputData);
			}
			insertMolIntoIndexTable(inputData, idxDescriptor, rid);
			return null;
		} catch (Exception exception) {
			return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
		}
	}

	public static void insertMolIntoIndexTable(InputData inputData, JccIndexDescriptor idxDescriptor, String rid) throws Exception {
		Exception invalidatingException = null;
		if (idxDescriptor.isJChemTable()) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("insertMolIntoIndexTable: Processing inputData='" + inputData + "'");
		}
		responseData.reset();
		// Sub-type 1 indexes store a fingerprint given as a bit string instead of a structure.
		if (idxDescriptor.getIdxSubType() == 1) {
			if (inputData.getAsString() == null) {
				// NULL
				responseData = new InsertRespData();
				// SQL NULL input gets an all-zero fingerprint of the index's fingerprint length,
				// in a fresh response object.
				responseData.fps = new int[idxDescriptor.getFingerPrintLength()];
			} else {
				fpRequestData.fpAsBitString = inputData.getAsString();

				// simple: bit string
				responseData = getDml().createInsertData(fpRequestData);
			}
		} else {
			requestData.resetWithStructure(inputData);
			// The "nfp" error-handling mode keeps processing bad structures instead of halting.
			requestData.haltOnError = !idxDescriptor.getIndexErrorHandlingMode().equals("nfp");

			// For a possible LOB seed, no properties are computed, and responseData stays in its
			// reset state.
			if (!JCartBasicSqlFunctions.mayBeLobSeed(inputData)) {
				responseData = getMolProps(idxDescriptor, requestData);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("rid=" + rid + ", responseData.errors (static): "
						+ (responseData.errors == null ? "<null>" : Arrays.asList(responseData.errors)));
			}
			// The error table is updated before the duplicate check, so structure errors are
			// recorded even when a duplicate is found.
			updateErrorTable(idxDescriptor, rid);
			try {
				duplicateFilteringMaybe(idxDescriptor, null);
			} catch (DuplicateStructureException dse) {
				// A duplicate does not stop the insert. The row is stored with invalid = 1 and the
				// exception is thrown afterwards.
				responseData.invalid = 1;
				invalidatingException = dse;
			}
		}

		IndexTableDml dml = new IndexDml(JavaStoredProcSession.instance(), idxDescriptor);
		int cdId = dml.insert(responseData, rid);
		storeUpdate(idxDescriptor, (byte) 4, cdId);

		// The row has already been inserted, marked invalid, and logged before the duplicate
		// exception is rethrown. The caller sees the error, but the index row exists.
		if (responseData.invalid == 1 && invalidatingException != null) {
			throw invalidatingException;
		}
	}

	private static void perfectSearchForIdxTable(JccIndexDescriptor idxDescriptor, String rowidToUpdate) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("perfectSearchForIdxTable(...): BEGIN");
		}
		String dupRowid = perfectSearchForDuplicate(idxDescriptor, rowidToUpdate);
		if (dupRowid != null) {
			throw DuplicateStructureException.createDupStructExceptionRowid(dupRowid);
		}
	}

	public static ARRAY insertMol(String structure, String tableName, String jcptName, String dupChk, String hod, String options)
			throws Exception {
		return insertMol(new InputData(structure), tableName, jcptName, dupChk, hod, options);
	}

	public static ARRAY insertMol(InputData inputData, String tableName, String jcptName, String dupChk, String hod, String options)
			throws Exception {
		try {
			return insertMolUc(inputData, tableName, jcptName, dupChk, hod, options);
		} catch (Exception e) {
			// The handler's result is discarded, and null is returned instead of an id array.
			JavaStoredProcExceptionHandler.handleTopLevelError(e);
			return null;
		}
	}

	private static ARRAY insertMolUc(InputData inputData, String tableName, String jcptName, String dupChk, String hod, String options)
			throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("insertMol: inputData=" + inputData + ", tableName=" + tableName + ", jcptName=" + jcptName
					+ ", dupChk=" + dupChk + ", hod=" + hod + ", options=" + options);
		}
		// get Index table protperties
		JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), tableName,
				jcptName);

		requestData.resetWithStructure(inputData);
		responseData.reset();

		// The index table must exist before anything is inserted.
		if (!JavaStoredProcSession.getJcMetaDataFunctions().tableExists(idxDescriptor.getIdxTableQName())) {
			// we should usually never get this test:
			// if the user locks the index table before insert_mol, no index
			// table deletion will proceed in parallel with insert_mol and
			// we have to come here after the index was created.
			throw new IllegalArgumentException("Table '" + idxDescriptor.getIdxTableQName() + "' does not exists");
		}

		JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName());

		String installSchema = JavaStoredProcSession.instance().getJccOwner();
		Connection conn = JavaStoredProcSession.instance().getConnection();

		int[] cdIdArray = null;
		// The returned ARRAY uses the CD_ID_ARRAY type owned by the install schema.
		ArrayDescriptor arraydesc = ArrayDescriptor.createDescriptor(installSchema + ".CD_ID_ARRAY", conn);

		// parse the options parameter
		String[] allowedOptions = { "flags", "haltOnBadFormat", "userDefColMap" };
		CxOptions jcOptions = new CxOptions(allowedOptions, options);

		// read the options parameters and their default values
		String flags = jcOptions.getStringValue("flags");
		boolean haltOnBadFormat = jcOptions.getBoolValue("haltOnBadFormat", true);
		String userDefColMapString = jcOptions.getStringValue("userDefColMap");
		requestData.setStructure(inputData);
		requestData.haltOnError = haltOnBadFormat; // which default, strict or loose? primary index, or explicit insert.
		requestData.userDefinedColMap = userDefColMapString;
		requestData.flags = flags;

		// Duplicate filtering applies if either the dupChk argument is "TRUE" or the index is
		// defined with it.
		boolean duplicateFiltering = ((dupChk != null) && dupChk.equalsIgnoreCase("TRUE")) || idxDescriptor.isDuplicateFiltering();
		if (logger.isDebugEnabled()) {
			logger.debug("duplicateFiltering=" + duplicateFiltering);
		}
		// Input starting with SELECT (case-insensitive) is run as a query, and each row's first
		// column is inserted as a structure.
		if ((inputData != null) && inputData.getAsString().toUpperCase().startsWith("SELECT")) {
			PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(inputData.getAsString());

			try {
				if (duplicateFiltering) {
					// duplicate filtering allows only a single structure
					// column in the result set.
					ResultSet rset = ps.executeQuery();
					try {
						ResultSetMetaData rsmd = rset.getMetaData();
						// With duplicate filtering, the query must return exactly one column, the
						// structure.
						if (rsmd.getColumnCount() > 1) {
							throw new RuntimeException(
									"The select statement defined at the first parameter of the insert_mol procedure should contain only the structure column.");
						}
						final int ARRAY_SIZE = 4096;
						int[] intArray = new int[ARRAY_SIZE];
						int arrayIx = 0;
						List<int[]> arrayList = new ArrayList<int[]>();
						while (rset.next()) {
							InputData nextInputData = JCartBasicSqlFunctions.readInputData(rset, 1);
							boolean mayBeLobSeed = JCartBasicSqlFunctions.mayBeLobSeed(nextInputData);
							try {
								responseData.reset();
								if (!mayBeLobSeed) {
									requestData.setStructure(nextInputData);
									responseData = getMolProps(idxDescriptor, requestData);
								}
							} catch (Exception e) {
								// Only structure-format errors can be skipped, and only when
								// haltOnBadFormat is false. Skipped rows get no entry in the
								// returned id array. Any other error always propagates.
								if (JavaStoredProcExceptionHandler.getFirstCauseOfType(e, StructureFormatException.class) != null) {
									if (haltOnBadFormat) {
										throw e;
									} else {
										continue;
									}
								}
								throw e;
							}
							// LOB-seed rows skip getMolProps and are never duplicate-checked, even
							// when duplicate filtering is on.
							int cdId = insertSingleMolIntoJcTable(idxDescriptor, duplicateFiltering && !mayBeLobSeed, hod);
							// A full chunk is moved to the list only when the next id arrives. For
							// example, 5000 rows give one chunk of 4096 and arrayIx 904, so the
							// result has 4096 + 904 = 5000 ids. Exactly 4096 rows leave the list
							// empty and arrayIx at 4096.
							if (arrayIx == ARRAY_SIZE) {
								arrayList.add(intArray);
								intArray = new int[ARRAY_SIZE];
								arrayIx = 0;
							}
							intArray[arrayIx++] = cdId;
						}
						int fullArrayCount = arrayList.size();
						cdIdArray = new int[(fullArrayCount) * ARRAY_SIZE + arrayIx];
						for (int ix = 0; ix < fullArrayCount; ix++) {
							int[] source = arrayList.get(ix);
							System.arraycopy(source, 0, cdIdArray, ix * ARRAY_SIZE, ARRAY_SIZE);
						}
						System.arraycopy(intArray, 0, cdIdArray, fullArrayCount * ARRAY_SIZE, arrayIx);
					} finally {
						rset.close();
					}
				} else {
					cdIdArray = insertMolPropsInBatch(idxDescriptor, ps, flags);
				}
			} finally {
				JavaStoredProcSession.instance().close(ps);
			}
		} else {
			// The single-structure path always halts on badly formatted input, so a loose mode is
			// rejected up front.
			if (!haltOnBadFormat) {
				// No point in implementing this mode for insert of only a
				// single structure.
				throw new IllegalArgumentException("Will always abort on badly formatted structures when inserted one-by-one.");
			}
			// Problem:
			// if inputData.stream is a lobseed,
			// and duplicateFiltering is on, the select statement is not what
			// is executed.
			// We parse the lobseed, and get a cursor (instead of a select
			// statement).
			// Now, we don't have a statement that we could execute.
			cdIdArray = insertMolMulti(idxDescriptor, inputData, idxDescriptor.getJcptName(), duplicateFiltering, hod);
		}
		// A single result is logged with type 4 and its id, which may be a negated duplicate id.
		// Zero or several results are logged with type 5 and cd_id 0.
		if (cdIdArray.length == 1) {
			storeUpdate(idxDescriptor, (byte) 4, cdIdArray[0]);
		} else {
			storeUpdate(idxDescriptor, (byte) 5, 0);
		}
		return new ARRAY(arraydesc, conn, cdIdArray);
	}

	public static int[] insertMolMulti(JccIndexDescriptor idxDescriptor, InputData structure, String jcptName, boolean duplicateFiltering,
			String hod) throws Exception {
		int[] cdIdArray = null;
		responseData.reset();
		boolean mayBeLobSeed = JCartBasicSqlFunctions.mayBeLobSeed(structure);
		// A LOB seed is inserted as one structure with duplicate filtering turned off.
		if (mayBeLobSeed) {
			// fall back to default implementation
			// action: remove duplicate check
			duplicateFiltering = false;
			return new int[] { insertSingleMolIntoJcTable(idxDescriptor, duplicateFiltering, hod) };
		}
		// One input may yield several molecules. Each response is made the current responseData in
		// turn and inserted separately. This relies on the caller having already set requestData's
		// structure.
		InsertRespData[][] holder = new InsertRespData[1][];
		getMolProps(idxDescriptor, requestData, holder);
		InsertRespData[] resp = holder[0];
		
		cdIdArray = new int[resp.length];
		for (int i = 0; i < resp.length; i++) {
			responseData = resp[i];
			cdIdArray[i] = insertSingleMolIntoJcTable(idxDescriptor, duplicateFiltering, hod);
		}
		return cdIdArray;
	}

	public static int insertSingleMolIntoJcTable(JccIndexDescriptor idxDescriptor, boolean duplicateFiltering, String hod) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("insertSingleMol: smiles=" + responseData.smilesOrSmarts + ", duplicateFiltering=" + duplicateFiltering
					+ ", hod=" + hod);
		}
		// Check for duplicate structures
		if (duplicateFiltering) {
			// Passing -1 excludes no row from the duplicate search.
			int dupId = perfectSearchForDuplicate(idxDescriptor, -1);
			if (dupId > -1) {
				responseData.invalid = 1;
				String message = DuplicateStructureException.createDupStructExceptionMessage("cd_id " + dupId);
				// Only hod "TRUE" (case-insensitive) throws. Otherwise a warning is traced,
				// nothing is inserted, and the negated cd_id of the existing duplicate is
				// returned.
				if (hod != null && hod.compareToIgnoreCase("TRUE") == 0) {
					throw new DuplicateStructureException(message);
				} else {
					JCartLogFunctions.trace(message, Level.WARNING);
					return -1 * dupId;
				}
			}
		}
		return insertMolIntoJCTable(idxDescriptor);
	}

	private static int getCdIdFromRowid(JccIndexDescriptor idxDescriptor, String rowid) throws SQLException {
		PreparedStatement ps = JavaStoredProcSession.instance()
				.prepareStatementNoCache("SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() + " WHERE "
						+ "rid" + " = ?");
		try {
			ps.setString(1, rowid);
			ResultSet rset = ps.executeQuery();
			try {
				// Expects a row for the given rowid. The result of next() is not checked, so with
				// no row the getInt call fails.
				rset.next();
				return rset.getInt(1);
			} finally {
				rset.close();
			}
		} finally {
			ps.close();
		}
	}

	public static int insertMolIntoJCTable(JccIndexDescriptor idxDescriptor) throws Exception {
		IndexTableDml dml = new IndexDml(JavaStoredProcSession.instance(), idxDescriptor);
		return dml.insert(responseData, "Unused");
	}

	public static InsertRespData getMolProps(JccIndexDescriptor idxDescriptor, InsertReqData reqData) throws Exception {
		return getMolProps(idxDescriptor, reqData, null);
	}

	public static InsertRespData getMolProps(JccIndexDescriptor idxDescriptor, InsertReqData reqData, InsertRespData[][] multiMolHolder)
			throws Exception {
		// The request carries the session and index-table details, including the validity
		// timestamp, to the DmlServer.
		reqData.userInfo = JavaStoredProcSession.instance().getSessionInfo();
		reqData.tableName = idxDescriptor.getIdxTableQName();
		reqData.isJChemTable = idxDescriptor.isJChemTable();
		reqData.propTableName = idxDescriptor.getJcptName();
		reqData.tableTimeStamp = idxDescriptor.getValidityTimestamp();
		
		// With a holder, the multi-molecule result is placed in holder[0] and null is returned.
		// Without a holder, the single response is returned.
		if (multiMolHolder == null) {
			InsertRespData respData = getDml().createInsertData(reqData);
			if (logger.isDebugEnabled()) {
				logger.debug(requestData + ", " + respData);
			}
			return respData;
		} else {
			InsertRespData[] r = getDml().createMultiInsertData(reqData);
			if (logger.isDebugEnabled()) {
				StringBuffer b = new StringBuffer();
				for (int i = 0; i < r.length; i++) {
					InsertRespData data = r[i];
					b.append("smiles[").append(i).append("]=").append(data.smilesOrSmarts).append(";");
					logger.debug(b.toString());
				}
			}
			multiMolHolder[0] = r;
			return null;
		}
	}

	private static int[] insertMolPropsInBatch(JccIndexDescriptor idxDescriptor, PreparedStatement pstmt, String flags)
			throws Exception {
		int count = 0;
		int[] ia = new int[2];

		ResultSet rs = pstmt.executeQuery();
		try {
			while (rs.next()) {
				responseData.reset();
				InputData inputData = JCartBasicSqlFunctions.readInputData(rs, 1);
				if (!JCartBasicSqlFunctions.mayBeLobSeed(inputData)) {
					try {
						requestData.setStructure(inputData);
						responseData = getMolProps(idxDescriptor, requestData);
					} catch (Exception e) {
						if (JavaStoredProcExceptionHandler.getFirstCauseOfType(e, StructureFormatException.class) != null) {
							if (requestData.haltOnError) {
								throw e;
							} else {
								continue;
							}
						}
						throw e;
					}
				}
				// Batch insert never filters duplicates. It uses requestData.haltOnError, set by
				// insertMolUc from haltOnBadFormat.
				int i = insertSingleMolIntoJcTable(idxDescriptor, false, "false");
				ia = add(ia, count++, i);
			}
		} finally {
			rs.close();
		}
		// Don't waste memory:
		if (ia.length != count) {
			int[] nia = new int[count];
			System.arraycopy(ia, 0, nia, 0, count);
			// Trims the buffer to the rows actually inserted. For example, 3 rows grow the array
			// from 2 to 4098 slots, and it is cut back to 3.
			ia = nia;
		}
		return ia;
	}

	private static int[] add(int[] ia, int count, int i) {
		if (ia.length == count) {
			// Grows the array in steps of 4096 slots when it is full.
			int[] nia = new int[ia.length + 4096];
			System.arraycopy(ia, 0, nia, 0, count);
			ia = nia;
		}
		ia[count] = i;
		return ia;
	}

	public static String updateMolIndexTable(String oldValue, String newValue, String idxSchema, String idxName, String idxPartition,
			String tblSchema, String tblName, String colName, String colType, String rid) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("updating mol");
			logger.debug("old value:" + oldValue);
			logger.debug("new value:" + newValue);
		}
		// if sql null
		if (oldValue == null && newValue == null) {
			return null;
		}
		// if no change in index column value
		if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
			return null;
		}
		try {
			JccIndexDescriptor idesc = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName,
					idxPartition);
			updateMolIndexTable(new InputData(newValue), idesc, rid);
			return null;
		} catch (Exception exception) {
			return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
		}
	}

	public static void updateMolIndexTable(InputData newValue, JccIndexDescriptor idxDescriptor, String rid) throws Exception {
		Exception invalidatingException = null;
		// array member?
		if (idxDescriptor.isJChemTable()) {
			return;
		}
		// The cd_id is read before the update so the update log can record it. The rid must
		// already be in the index table.
		int cdId = getCdIdFromRowid(idxDescriptor, rid);
		responseData.reset();
		if (idxDescriptor.getIdxSubType() == 1) {
			fpRequestData.fpAsBitString = newValue.getAsString();
			responseData = getDml().createInsertData(fpRequestData);
		} else {
			requestData.setStructure(newValue);
			requestData.haltOnError = !idxDescriptor.getIndexErrorHandlingMode().equals("nfp");

			if (!JCartBasicSqlFunctions.mayBeLobSeed(newValue)) {
				responseData = getMolProps(idxDescriptor, requestData);
			}

			//save responseData.errors to error table
			updateErrorTable(idxDescriptor, rid);

			try {
				duplicateFilteringMaybe(idxDescriptor, rid);
			} catch (DuplicateStructureException dse) {
				responseData.invalid = 1;
				invalidatingException = dse;
			}
		}
		IndexTableDml dml = new IndexDml(JavaStoredProcSession.instance(), idxDescriptor);
		dml.update(responseData, rid);
		storeUpdate(idxDescriptor, (byte) 0, cdId);

		if (responseData.invalid == 1 && invalidatingException != null) {
			throw invalidatingException;
		}
	}

	private static void updateErrorTable(JccIndexDescriptor idxDescriptor, String rid) throws SQLException, Exception {
		String errorTableName = idxDescriptor.getErrorTableName();
		// delete earlier error messages if it uses the default error table
		if (errorTableName != null && errorTableName.equals(idxDescriptor.getDefaultErrorTableName())) { 
			ErrorTableSupport.deleteLog(JavaStoredProcSession.instance().getConnection(), errorTableName, idxDescriptor.getIndexSchemaName() + "." + idxDescriptor.getIndexName(), rid);
		}
		//update the error log table with responseData.errors
		if (logger.isDebugEnabled()) {
			logger.debug("rid=" + rid + ", responseData.errors (static): "
					+ (responseData.errors == null ? "<null>" : Arrays.asList(responseData.errors)));
		}
		// One error-log row is written per message in responseData.errors.
		if (errorTableName != null && responseData.errors != null) {	
			for (int i = 0; i < responseData.errors.length; i++) {
				String errorMessage = responseData.errors[i];
				ErrorTableSupport
						.insertErrorLog(JavaStoredProcSession.instance().getConnection(),idxDescriptor.getIndexSchemaName() + "." + idxDescriptor.getIndexName(),
						rid, errorMessage, errorTableName);
			}
		}
	}

	private static void duplicateFilteringMaybe(JccIndexDescriptor idxDescriptor, String rowidToUpdate) throws Exception {
		if (idxDescriptor.isDuplicateFiltering()) {
			// In exclusive mode, the master table row is locked with FOR UPDATE before searching.
			// Concurrent duplicate checks on the same index then wait until this transaction ends,
			// so two sessions cannot both insert the same structure unseen.
			if (idxDescriptor.isDuplicateFilteringExclusive()) {
				dupFilterLock(idxDescriptor);
			}
			perfectSearchForIdxTable(idxDescriptor, rowidToUpdate);
		}
	}

	private static void dupFilterLock(JccIndexDescriptor idxDescriptor) throws Exception {
		String sql = "select prop_value from "
				+ JavaStoredProcSession.getJcMetaDataFunctions().getMasterIdxTableName(idxDescriptor.getIndexSchemaName())
				+ " where prop_name = ? for update";
		String param = null;
		PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);

		try {
			// The locked row is keyed by "<index schema>.<index name>.idxTable".
			param = idxDescriptor.getIndexSchemaName() + "." + idxDescriptor.getIndexName() + ".idxTable";
			pstmt.setString(1, param);
			pstmt.executeQuery();
		} catch (SQLException sqlException) {
			JCartLogFunctions.trace("Failing statement: `" + sql + "` ?1 =" + param, Level.SEVERE);
			throw sqlException;
		} finally {
			JavaStoredProcSession.instance().close(pstmt);
		}
	}

	public static int updateMol(String newStr, String tblName, int id, String jcpName, String options) throws Exception {
		return updateMol(new InputData(newStr), tblName, id, jcpName, options);
	}

	public static int updateMol(InputData inputData, String tblName, int id, String jcpName, String options) throws Exception {
		return updateMolJCTable(inputData, tblName, id, jcpName, options, false);
	}

	public static int updateMolJCTable(InputData newStr, String tableName, int id, String jcpName, String options, boolean blob)
			throws Exception {
		JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), tableName, jcpName);
		JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(), idxDescriptor
				.getIdxTableQName().toUpperCase());

		requestData.resetWithStructure(newStr);

		// parse the options parameter
		String[] allowedOptions = { "flags" };
		CxOptions jcOptions = new CxOptions(allowedOptions, options);
		String hod = jcOptions.getStringValue("haltOnDuplicate");

		responseData.reset();
		if (!JCartBasicSqlFunctions.mayBeLobSeed(newStr)) {
			responseData = getMolProps(idxDescriptor, requestData);
		}
		// Check for duplicate structures
		if (idxDescriptor.isDuplicateFiltering()) {
			// The row being updated, identified by id, is excluded from the duplicate search.
			int dupId = perfectSearchForDuplicate(idxDescriptor, id);
			if (dupId > -1) {
				responseData.invalid = 1;
				String message = DuplicateStructureException.createDupStructExceptionMessage("cd_id " + dupId);
				// Unlike insert, a missing haltOnDuplicate value here means the duplicate is
				// thrown. Only an explicit value other than "TRUE" returns the negated duplicate
				// cd_id.
				if (hod != null && hod.compareToIgnoreCase("TRUE") != 0) {
					JCartLogFunctions.trace(message, Level.WARNING);
					return -1 * dupId;
				}
				throw new DuplicateStructureException(message);

			}

		}

		IndexTableDml dml = new IndexDml(JavaStoredProcSession.instance(), idxDescriptor);
		dml.update(responseData, id);
		storeUpdate(idxDescriptor, (byte) 0, id);
		return 0;
	}

	public static void deleteMolFromIndexTable(String idxSchema, String idxName, String idxPartition, String tblSchema,
			String tblName, String rid) throws Exception {
		JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName,
				idxPartition);

		// compound array?
		if (idxDescriptor.isJChemTable()) {
			return;
		}

		int cdId = -1;

		// get cd_id
		PreparedStatement ps = null;

		// get cd_id from rowid
		ps = JavaStoredProcSession.instance()
				.prepareStatementNoCache("SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() + " WHERE " + "rid"
						+ " = ?");

		try {
			ps.setString(1, rid);
			ResultSet rset = ps.executeQuery();
			try {
				if (rset.next()) {
					cdId = rset.getInt(1);
				} else {
					// A rowid with no index row is ignored, and nothing is logged.
					return;
				}
			} finally {
				rset.close();
			}
		} finally {
			ps.close();
		}

		// MD rows are deleted first because their DELETE finds the cd_id through a sub-select on
		// the index row. That row must still exist at this point.
		deleteMds(idxDescriptor, rid);

		// delete fp and md fp-s
		ps = JavaStoredProcSession.instance().prepareStatementNoCache(
				"DELETE FROM " + idxDescriptor.getIdxTableQName() + " WHERE " + "rid" + " = ?");
		try {
			ps.setString(1, rid);
			ps.execute();
		} finally {
			try {
				ps.close();
			} catch (Exception e) {
			}
		}

		storeUpdate(idxDescriptor, (byte) 2, cdId);
	}

	private static void deleteMds(JccIndexDescriptor idxDescriptor, String rid) throws Exception {
		// Whether MD tables are touched depends on mdFps in the shared responseData, as left by
		// the previous operation.
		if (responseData.mdFps == null) {
			return;
		}
		String subSelect = "SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() + " WHERE " + "rid" + " = ?";

		MdMetaData[] mdmda = idxDescriptor.getAllMdMetaData();
		for (int i = 0; i < mdmda.length; i++) {
			MdMetaData mdMetaData = mdmda[i];
			String mdName = mdMetaData.name;

			String mdTable = MdMetaDataSupport.getMdTableNameByMdName(idxDescriptor.getAllMdMetaData(), mdName);

			String sql = "DELETE FROM " + mdTable + " WHERE " + "cd_id" + " = (" + subSelect + ")";
			PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
			try {
				ps.setString(1, rid);
				ps.execute();
			} finally {
				JavaStoredProcSession.instance().close(ps);
			}
		}
	}

	public static int deleteMol(String tblName, String condition, String jcptName) throws Exception {
		try {
			JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(JavaStoredProcSession.instance(), tblName, jcptName);

			JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(), idxDescriptor
					.getIdxTableQName().toUpperCase());

			// The condition is appended verbatim after the table name.
			StringBuffer sbuf = new StringBuffer("DELETE " + idxDescriptor.getIdxTableQName() + " " + condition);

			PreparedStatement ps = null;
			ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
			try {
				ps.execute();
			} catch (SQLException sqlE) {
				// The cached statement is invalidated after a failure so it will be prepared again
				// next time.
				JavaStoredProcSession.instance().invalidate(sbuf.toString());
				if (logger.isErrorEnabled()) {
					logger.error("Failing statement: " + sbuf.toString());
				}
				throw sqlE;
			} finally {
				JavaStoredProcSession.instance().close(ps);

			}

			storeUpdate(idxDescriptor, (byte) 3, -1);

			return 0;
		} catch (Exception e) {
			JavaStoredProcExceptionHandler.handleTopLevelError(e);
			return 0;
		}
	}

	/**
	 * The update type is recorded with the cd_id. This class uses 4 for a single insert, 5 for a
	 * multi-row insert, 0 for an update, 2 for an index-row delete, and 3 with cd_id -1 for
	 * deleteMol.
	 */
	public static void storeUpdate(JccIndexDescriptor idxDescriptor, byte updateType, int cdId) throws Exception {
		updateLogProcessor.addLog(JavaStoredProcSession.instance().getConnection(), idxDescriptor, updateType, cdId);
	}

	public static void removeLog(String updateLogTableName) {
		updateLogProcessor.removeLogBuffer(updateLogTableName);
	}

	private static Dml getDml() throws Exception {
		// The DmlServer is looked up again on every call.
		return (Dml) RmiDirectory.instance().getServer("DmlServer");
	}

	public static void main(String args[]) throws ParseException {
		byte[][] aa = new byte[1][];
		System.err.println(aa[0] == null);
	}

	/** returns 0 if not insertable marked structure <br>
	 */
	public static int isInsertable(String structure, String schemaName, String tableName, String columnName) throws Exception {
		return isInsertable(new InputData(structure), schemaName, tableName, columnName);
	}

	public static int isInsertable(InputData structure, String schemaName, String tableName, String columnName) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("structure=" + structure + ", schemaName=" + schemaName + "tableName=" + tableName);
		}
		DbSession dbSession = JavaStoredProcSession.getCurrent();
		String usedSchemaName = schemaName;
		// A null schema falls back to the session's real user.
		if (usedSchemaName == null) {
			usedSchemaName = dbSession.getRealUser();
		}
		String[] idxTblQName = JavaStoredProcSession.getJcMetaDataFunctions().getIdxSchemaAndName(usedSchemaName, tableName, columnName,
				dbSession.getJccOwner());

		if (idxTblQName == null) {
			throw new IllegalArgumentException("No index defined on table.");
		}

		JccIndexDescriptor iDesc = JccIndexDescriptor.get(dbSession, idxTblQName[0], idxTblQName[1], null);

		int tableType = iDesc.getTableType();
		// Returns 1 if the DmlServer accepts the structure for the index's table type, and 0
		// otherwise.
		if (getDml().isInsertable(structure, tableType)) {
			return 1;
		}
		return 0;
	}
}
