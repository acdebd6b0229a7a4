/*
 * Holds a statement's option values as plain public ints with no validation; SimbaStatement reads
 * and updates iMaxLength, iMaxRows and iQueryTimeout on it.
 */
package simba.jdbc;

public class StmtOptions {
     public int iBindType;
     public int iConcurrency;
     public int iCursorType;
     public int iKeySetSize;
     public int iMaxLength;
     public int iMaxRows;
     public int iNoScan;
     public int iQueryTimeout;
     public int iRetrieveData;
     public int iRowSetSize;
     public int iSimulateCursor;
     public int iUseBookmarks;
     public int iValidOpts;

     public StmtOptions() {}

     /**
      * Copies all thirteen fields, giving an independent snapshot that later changes to the source
      * do not affect.
      */
     public StmtOptions(StmtOptions stmtOpts) {
          iBindType = stmtOpts.iBindType;
          iConcurrency = stmtOpts.iConcurrency;
          iCursorType = stmtOpts.iCursorType;
          iKeySetSize = stmtOpts.iKeySetSize;
          iMaxLength = stmtOpts.iMaxLength;
          iMaxRows = stmtOpts.iMaxRows;
          iNoScan = stmtOpts.iNoScan;
          iQueryTimeout = stmtOpts.iQueryTimeout;
          iRetrieveData = stmtOpts.iRetrieveData;
          iRowSetSize = stmtOpts.iRowSetSize;
          iSimulateCursor = stmtOpts.iSimulateCursor;
          iUseBookmarks = stmtOpts.iUseBookmarks;
          iValidOpts = stmtOpts.iValidOpts;
     }
}
