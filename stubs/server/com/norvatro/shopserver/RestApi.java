/*
 * Stand-in for the shop's REST API (/api/v1/... and /tracsApi/... on the shop server), for the tests
 * and the start command on this machine: each endpoint reads and writes the stand-in's H2 database.
 */
package com.norvatro.shopserver;

final class RestApi {
	private RestApi() {
	}

	static void register(WebServer web) {
		web.route("POST", null, "/api/v1/estimates/(\\d+)/locks/(\\d+)/(.+)", (db, r) -> String.valueOf(WebServer.insert(db,
				"INSERT INTO SM.Lock (RepairOrderID, LocationID, UserName, ComputerName) VALUES (?, ?, ?, ?)",
				r.path.group(1), r.path.group(2), r.path.group(3), r.path.group(3))));
		web.route("DELETE", null, "/api/v1/locks/(\\d+)", (db, r) -> String.valueOf(WebServer.update(db,
				"DELETE FROM SM.Lock WHERE DocumentLockId = ?", r.path.group(1))));
	}
}
