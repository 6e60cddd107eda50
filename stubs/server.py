"""Replacement for the app's remote tracking web service, for local runs and tests.

State is kept in memory, seeded from stubs/data.json (times there are minute
offsets relative to the moment the state is (re)loaded).
Usage: python3 stubs/server.py [port]   (default 8765, listens on 127.0.0.1)
"""
import html
import json
import sys
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA_FILE = Path(__file__).with_name("data.json")
PREFIX = "/Mservice.svc/"
ALLOW_START_BEFORE = timedelta(minutes=30)
MONTHS = "Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec".split()

LOCK = threading.Lock()
S = {}  # the whole in-memory state


# ---------------------------------------------------------------- helpers
def now():
    return datetime.now()


def iso(t):
    return t.strftime("%Y-%m-%dT%H:%M:%S") if t else None


def hms(t):
    return t.strftime("%H:%M:%S")


def long_fmt(t):
    return f"{t.day:02d} {MONTHS[t.month - 1]} {t.year} {hms(t)}"


def norm_vehicle(no):
    return str(no or "").upper().replace(" ", "").replace("-", "")


def text(v):
    return "" if v is None else str(v).strip()


def parse_iso(s):
    """Client-supplied time -> local naive datetime, or None."""
    try:
        t = datetime.fromisoformat(text(s))
    except ValueError:
        return None
    return t.astimezone().replace(tzinfo=None) if t.tzinfo else t


def load():
    data = json.loads(DATA_FILE.read_text(encoding="utf-8"))
    base = now().replace(microsecond=0)
    at = lambda minutes: base + timedelta(minutes=minutes)
    rosters = {}
    for r in data["rosters"]:
        rosters[r["RosterId"]] = {
            "RosterId": r["RosterId"], "RouteId": r["RouteId"], "RstVehId": r["RstVehId"],
            "VehicleNo": norm_vehicle(r["vehicleNo"]), "RouteName": r["RouteName"],
            "PickDrop": r["PickDrop"], "Office": r["office"],
            "start": at(r["startOffset"]), "end": at(r["endOffset"]), "shift": at(r["shiftOffset"]),
            "BufferTime": int(r["BufferTime"]), "status": r["status"],
            "startedAt": None, "endedAt": None, "updatedOn": None,
            "stops": [{"name": s["name"], "time": at(s["offset"]),
                       "lat": s["latitude"], "lng": s["longitude"]} for s in r["stops"]],
            "employees": [new_employee(e) for e in r["employees"]],
        }
    S.clear()
    S.update(
        locations=data["officeLocations"], vendors=data["vendors"], types=data["vehicleTypes"],
        vehicles={norm_vehicle(v["number"]): dict(v, number=norm_vehicle(v["number"]))
                  for v in data["vehicles"]},
        rosters=rosters, positions={}, feedback=[], requests={}, pages=data["pages"],
    )


def new_employee(e):
    return {"EmpCode": text(e["EmpCode"]), "Name": text(e["Name"]), "Gender": int(e["Gender"]),
            "ContactNo": text(e["ContactNo"]), "RstEmpId": text(e["RstEmpId"]),
            "stop": text(e["stop"]), "attendance": None, "dropped": False}


def find_roster(b):
    """Roster named by intRosterId; intRouteId / intRstVehId must match when given."""
    r = S["rosters"].get(text(b.get("intRosterId")))
    if r is None:
        return None
    for key, field in (("intRouteId", "RouteId"), ("intRstVehId", "RstVehId")):
        if text(b.get(key)) and text(b.get(key)) != r[field]:
            return None
    return r


def office(r):
    return next((o for o in S["locations"] if o["name"] == r["Office"]), None)


def stop_of(r, name):
    return next((s for s in r["stops"] if s["name"] == name), None)


def employees_in_stop_order(r):
    names = [s["name"] for s in r["stops"]]
    rank = lambda e: names.index(e["stop"]) if e["stop"] in names else len(names)
    return sorted(r["employees"], key=rank)


def may_start(r, t):
    return r["status"] == "Upcoming" and r["start"] - ALLOW_START_BEFORE <= t <= r["end"]


def failed(msg):
    return {"Status": "Failed", "Message": msg}


# ---------------------------------------------------------------- app endpoints
def get_office_locations(q):
    return [{"intOffLocId": o["id"], "vcrName": o["name"]} for o in S["locations"]]


def get_vendors(q):
    loc = q.get("intLocationId", "")
    return [{"intVndrId": v["id"], "vcrName": v["name"]} for v in S["vendors"] if v["locationId"] == loc]


def get_vehicle_types(q):
    vendor = q.get("intVendorId", "")
    return [{"tintVhlTyp": t["id"], "vcrTitle": t["title"]} for t in S["types"] if t["vendorId"] == vendor]


def temp_vehicle_registration(b):
    no = norm_vehicle(b.get("varVehicleNo"))
    name, mobile = text(b.get("DriverName")), text(b.get("DriverContactNo"))
    loc, vendor_id, type_id = (text(b.get(k)) for k in ("intLocationId", "intVendorId", "tintVehicleType"))
    if not no:
        return "Vehicle number is required"
    if not name:
        return "Driver name is required"
    if not mobile:
        return "Driver contact number is required"
    if no in S["vehicles"]:
        return "Vehicle number is already registered"
    vendor = next((v for v in S["vendors"] if v["id"] == vendor_id and v["locationId"] == loc), None)
    if vendor is None:
        return "Vendor does not belong to the selected location"
    if not any(t["id"] == type_id and t["vendorId"] == vendor_id for t in S["types"]):
        return "Vehicle type does not belong to the selected vendor"
    S["vehicles"][no] = {
        "number": no, "driverName": name, "driverMobile": mobile,
        "driverMobile2": text(b.get("DriverContactNo1")), "vendorName": vendor["name"],
        "locationId": loc, "vehicleTypeId": type_id, "remarks": text(b.get("vcrRemarks")),
        "approved": False,
    }
    return "Success"


def get_upcoming_trips(q):
    no, t = norm_vehicle(q.get("varVehicleNo")), now()
    vehicle = S["vehicles"].get(no, {})
    trips = sorted((r for r in S["rosters"].values() if r["VehicleNo"] == no and r["status"] != "Completed"),
                   key=lambda r: r["start"])
    return [{
        "RosterId": r["RosterId"], "intProcessRouteID": r["RouteId"], "RstVehId": r["RstVehId"],
        "RouteName": r["RouteName"], "ShiftTime": hms(r["shift"]),
        "ExpectedStartTime": iso(r["start"]), "dtmExpectedEndTime": iso(r["end"]),
        "DriverName": vehicle.get("driverName", ""), "DriverNo1": vehicle.get("driverMobile", ""),
        "Status": r["status"], "bitAllowStart": "1" if may_start(r, t) else "0",
        "CurrentDateTime": iso(t), "BufferTime": r["BufferTime"],
    } for r in trips]


def start_end_trip(b):
    r, t = find_roster(b), now()
    if r is None:
        return "Trip not found"
    action = text(b.get("startEnd"))
    if action == "1":
        if r["status"] != "Upcoming":
            return f"Trip is already {r['status']}"
        if t > r["end"]:
            return "Trip end time has already passed"
        if not may_start(r, t):
            return "Trip cannot be started before its start time"
        r["status"], r["startedAt"] = "Started", t
        return "Success"
    if action == "0":
        if r["status"] != "Started":
            return "Trip is not started"
        r["status"], r["endedAt"] = "Completed", t
        return "Success"
    return "Invalid startEnd value"


def get_attendance_data(b):
    r = find_roster(b)
    if r is None:
        return []
    pick = r["PickDrop"] == "Pick"
    rows = []
    for e in employees_in_stop_order(r):
        stop = stop_of(r, e["stop"])
        stop_time = stop["time"] if stop else (r["start"] if pick else r["end"])
        rows.append({
            "RosterId": r["RosterId"], "RouteName": r["RouteName"], "PickDrop": r["PickDrop"],
            "StartTime": hms(r["start"]), "ShiftTime": hms(r["shift"]), "EndTime": hms(r["end"]),
            "VehicleNo": r["VehicleNo"],
            "PickUpPoint": e["stop"] if pick else r["Office"],
            "DropPoint": r["Office"] if pick else e["stop"],
            "ExpectedPick": long_fmt(stop_time if pick else r["start"]),
            "ExpectedDrop": long_fmt(r["end"] if pick else stop_time),
            "Name": e["Name"], "EmpCode": e["EmpCode"], "Gender": e["Gender"],
            "ContactNo": e["ContactNo"], "RstEmpId": e["RstEmpId"],
            "AttendanceStatus": None if e["attendance"] is None else str(e["attendance"]),
        })
    return rows


def update_employee_status(b):
    r = find_roster(b)
    if r is None:
        return "Trip not found"
    boarded = text(b.get("bitBoarded")).lower()
    if boarded not in ("true", "false"):
        return "Invalid boarded value"
    e = next((e for e in r["employees"] if e["EmpCode"] == text(b.get("EmpCode"))), None)
    if e is None:
        return "Employee is not part of this roster"
    e["attendance"] = 1 if boarded == "true" else 0
    return "Success"


def update_drop_status(b):
    r = find_roster(b)
    if r is None:
        return failed("Trip not found")
    e = next((e for e in r["employees"] if e["RstEmpId"] == text(b.get("intRstEmpId"))), None)
    if e is None:
        return failed("Employee is not part of this roster")
    e["dropped"] = True
    return {"Status": "Success"}


def save_attendance(b):
    r = find_roster(b)
    if r is None or not r["employees"]:
        return {"StatusMessage": "No record found."}
    rows = b.get("attendancedata")
    try:
        if isinstance(rows, str):
            rows = json.loads(rows)
        if not isinstance(rows, list) or not all(isinstance(x, dict) for x in rows):
            raise ValueError
    except ValueError:
        return {"StatusMessage": "Invalid attendance data"}
    by_code = {e["EmpCode"]: e for e in r["employees"]}
    for row in rows:
        e = by_code.get(text(row.get("EmpCode")))
        if e is not None:
            status = text(row.get("AttendanceStatus"))
            e["attendance"] = int(status) if status in ("0", "1") else None
    return {"StatusMessage": "success"}


def track_vehicle_location(b):
    r, t = find_roster(b), now()
    if r is None:
        return failed("Trip not found")
    vehicle = norm_vehicle(b.get("vcrRTONumber")) or r["VehicleNo"]
    if text(b.get("vcrVehicleLat")) and text(b.get("vcrVehicleLong")):  # a call without a fix keeps the last one
        S["positions"][vehicle] = {
            "RosterId": r["RosterId"], "Latitude": text(b.get("vcrVehicleLat")),
            "Longitude": text(b.get("vcrVehicleLong")), "Location": text(b.get("vcrVehicleLocation")),
            "Speed": text(b.get("vcrVehicleSpeed")), "GPSDateTime": text(b.get("vcrGPSDateTime")),
            "IMEI": text(b.get("iMEIno")), "bitUpdateLocation": b.get("bitUpdateLocation"),
            "ReceivedAt": iso(t),
        }
    updated, client_ref = r["updatedOn"], parse_iso(b.get("dtmAttendanceUpdateTime"))
    if updated is None:
        changed = False
    elif client_ref is not None:  # client times have whole seconds only
        changed = updated.replace(microsecond=0) > client_ref
    else:
        changed = r["startedAt"] is not None and updated > r["startedAt"]
    return {"Status": "Success", "ServerTime": iso(t), "lstUpdatedOn": iso(updated),
            "bUpdateAttendance": changed}


def post_feedback(b):
    feedback = text(b.get("Feedback"))
    if not feedback:
        return failed("Feedback text is empty")
    S["feedback"].append({"VehicleNo": norm_vehicle(b.get("VehicleNo")), "IMEI": text(b.get("iMEINo")),
                          "Feedback": feedback, "DeviceType": b.get("DeviceType"), "ReceivedAt": iso(now())})
    return {"Status": "Success", "Message": "Thank you for your feedback"}


def get_map_data(b):
    r = find_roster(b)
    if r is None:
        return []
    points = [{"PointName": s["name"], "Latitude": s["lat"], "Longitude": s["lng"]} for s in r["stops"]]
    o = office(r)
    if o is not None:
        home = {"PointName": o["name"], "Latitude": o["latitude"], "Longitude": o["longitude"]}
        points = points + [home] if r["PickDrop"] == "Pick" else [home] + points
    return points


def page(title, key):
    return (f"<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>{title}</title></head>\n"
            f"<body><h1>{title}</h1>\n<p>{html.escape(S['pages'].get(key, ''))}</p></body></html>\n")


# ---------------------------------------------------------------- admin endpoints
def admin_roster(b):
    r = S["rosters"].get(text(b.get("RosterId")))
    if r is None:
        return failed("Roster not found")
    action = b.get("action")
    if action == "addEmployee":
        e = b.get("employee")
        try:
            e = new_employee(e)
        except (KeyError, TypeError, ValueError):
            return failed("employee needs EmpCode, Name, Gender, ContactNo, RstEmpId and stop")
        if stop_of(r, e["stop"]) is None:
            return failed("Unknown stop for this roster")
        if any(x["EmpCode"] == e["EmpCode"] for x in r["employees"]):
            return failed("Employee is already part of this roster")
        if any(x["RstEmpId"] == e["RstEmpId"] for ro in S["rosters"].values() for x in ro["employees"]):
            return failed("RstEmpId is already in use")
        r["employees"].append(e)
    elif action == "removeEmployee":
        code = text(b.get("EmpCode"))
        if not any(e["EmpCode"] == code for e in r["employees"]):
            return failed("Employee is not part of this roster")
        r["employees"] = [e for e in r["employees"] if e["EmpCode"] != code]
    elif action == "assignVehicle":
        no = norm_vehicle(b.get("VehicleNo"))
        if no not in S["vehicles"]:
            return failed("Vehicle is not registered")
        r["VehicleNo"] = no
    else:
        return failed("Unknown action")
    r["updatedOn"] = now()
    return {"Status": "Success"}


def admin_state(q):
    rosters = []
    for r in S["rosters"].values():
        d = {k: r[k] for k in ("RosterId", "RouteId", "RstVehId", "VehicleNo", "RouteName",
                               "PickDrop", "Office", "BufferTime")}
        d.update(Status=r["status"], Start=iso(r["start"]), End=iso(r["end"]), Shift=iso(r["shift"]),
                 StartedAt=iso(r["startedAt"]), EndedAt=iso(r["endedAt"]), UpdatedOn=iso(r["updatedOn"]),
                 Stops=[{"name": s["name"], "time": iso(s["time"])} for s in r["stops"]],
                 Employees=[dict(e) for e in r["employees"]])
        rosters.append(d)
    return {"rosters": rosters, "vehicles": list(S["vehicles"].values()),
            "positions": S["positions"], "feedback": S["feedback"]}


def admin_reset(b):
    load()
    return {"Status": "Success"}


APP_GET = {"GetOfficeLocations": get_office_locations, "GetVendors": get_vendors,
           "GetVehicleTypes": get_vehicle_types, "GetUpcomingTrips": get_upcoming_trips}
APP_POST = {"TempVehicleRegistration": temp_vehicle_registration, "StartEndTrip": start_end_trip,
            "GetAttendanceData": get_attendance_data, "UpdateEmployeeStatus": update_employee_status,
            "UpdateDropStatus": update_drop_status, "SaveAttendance": save_attendance,
            "TrackVehicleLocation": track_vehicle_location, "PostFeedback": post_feedback,
            "GetMapData": get_map_data}
PAGES = {"TermsOfService": "Terms of Service", "PrivacyPolicy": "Privacy Policy"}
ADMIN_POST = {"/admin/reset": admin_reset, "/admin/roster": admin_roster}
# operation names are matched case-insensitively
CANONICAL = {name.lower(): name for name in (*APP_GET, *APP_POST, *PAGES)}


# ---------------------------------------------------------------- HTTP plumbing
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        data = (body if isinstance(body, str) and ctype.startswith("text/")
                else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path.startswith(PREFIX):
            return CANONICAL.get(url.path[len(PREFIX):].strip("/").lower(), ""), query
        return url.path, query

    def do_GET(self):
        op, query = self.route()
        with LOCK:
            if op in APP_GET:
                return self.send(200, APP_GET[op](query))
            if op in PAGES:
                return self.send(200, page(PAGES[op], op), "text/html; charset=utf-8")
            if op == "/admin/requests":
                name = CANONICAL.get(query.get("op", "").lower(), "")
                return self.send(200, S["requests"].get(name, []))
            if op == "/admin/state":
                return self.send(200, admin_state(query))
        self.send(404, failed("Not found"))

    def do_POST(self):
        op, _ = self.route()
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            body = None
        with LOCK:
            handler = APP_POST.get(op) or ADMIN_POST.get(op)
            if handler is None:
                return self.send(404, failed("Not found"))
            if op in APP_POST:
                S["requests"].setdefault(op, []).append(body if body is not None else raw)
            if not isinstance(body, dict):
                return self.send(400, failed("Request body must be a JSON object"))
            self.send(200, handler(body))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    load()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"listening on {port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
