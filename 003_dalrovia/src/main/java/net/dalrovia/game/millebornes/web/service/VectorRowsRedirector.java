package net.dalrovia.game.millebornes.web.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.DatabaseQuery;
import org.eclipse.persistence.queries.QueryRedirector;
import org.eclipse.persistence.sessions.Record;
import org.eclipse.persistence.sessions.Session;

/**
 * Returns each row of a native query as a java.util.Vector, the row type LeaderBoardServiceImpl
 * reads, where EclipseLink gives Object[]. Named in orm.xml by the query hint
 * eclipselink.query.redirector.
 */
public class VectorRowsRedirector implements QueryRedirector {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object invokeQuery(DatabaseQuery query, Record arguments, Session session) {
		query.setDoNotRedirect(true);
		Object result = ((AbstractSession) session).executeQuery(query, (AbstractRecord) arguments);
		if (!(result instanceof List)) {
			return result;
		}
		List rows = new ArrayList();
		for (Object row : (List) result) {
			rows.add(row instanceof Object[] ? new Vector(Arrays.asList((Object[]) row)) : row);
		}
		return rows;
	}
}
