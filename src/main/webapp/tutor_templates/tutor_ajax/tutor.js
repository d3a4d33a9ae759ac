/*
 * The tutor: shows a solution's step units one step at a time, the responses to the guesses of its
 * questions and the mouse-over texts of its special characters. The solution HTML comes from the
 * Velocity tutor templates (belroria/resources/velocity), which call hmTutor.solution(...).
 */
var hmTutor = (function () {
    var tutors = {};
    var current = null;

    function isStep(unit) {
        return /\bhm_unit_(step|proofstep)\b/.test(unit.className);
    }

    function update(t) {
        for (var i = 0; i < t.units.length; i++) {
            t.units[i].style.display = i < t.shown ? "" : "none";
        }
        var foot = "";
        if (t.shown >= t.units.length) {
            foot = t.last + t.end;
        } else if (t.shown > 0) {
            foot = t.more;
        }
        if (t.foot) {
            t.foot.innerHTML = foot;
        }
    }

    return {
        /* registers the solution rendered into the element of that id */
        solution: function (id, resources, mouseOvers, more, last, end) {
            var root = document.getElementById(id);
            var t = {
                root: root,
                units: root.querySelectorAll(".hm_unit"),
                foot: root.querySelector(".hm_foot"),
                shown: 0,
                resources: resources,
                mouseOvers: mouseOvers,
                more: more, last: last, end: end
            };
            tutors[id] = t;
            current = t;
            update(t);
        },
        /* shows the units up to and including the next step */
        next: function () {
            var t = current;
            while (t && t.shown < t.units.length) {
                t.shown++;
                if (isStep(t.units[t.shown - 1])) {
                    break;
                }
            }
            if (t) update(t);
            return false;
        },
        /* hides the units back to the step before the last one shown */
        back: function () {
            var t = current;
            if (t && t.shown > 0) {
                t.shown--;
                while (t.shown > 0 && !isStep(t.units[t.shown - 1])) {
                    t.shown--;
                }
                update(t);
            }
            return false;
        },
        /* shows the response to a guess below the guess */
        guess: function (link, key) {
            var t = current;
            var div = link.parentNode;
            var resp = div.querySelector(".hm_guess_response");
            if (!resp) {
                resp = document.createElement("div");
                resp.className = "hm_guess_response";
                div.appendChild(resp);
            }
            resp.innerHTML = t && t.resources[key] ? t.resources[key] : "";
            return false;
        },
        mouseOverText: function (key) {
            return current ? current.mouseOvers[key] : null;
        },
        /* loads HTML into the element and runs its scripts */
        load: function (element, html) {
            element.innerHTML = html;
            var scripts = element.querySelectorAll("script");
            for (var i = 0; i < scripts.length; i++) {
                var s = document.createElement("script");
                s.text = scripts[i].text;
                scripts[i].parentNode.replaceChild(s, scripts[i]);
            }
        },
        /* fetches the HTML at the url into the element */
        fetchInto: function (element, url) {
            var req = new XMLHttpRequest();
            req.open("GET", url, true);
            req.onreadystatechange = function () {
                if (req.readyState === 4) {
                    if (req.status === 200) {
                        hmTutor.load(element, req.responseText);
                    } else {
                        element.innerHTML = "The solution could not be loaded (" + req.status + ").";
                    }
                }
            };
            req.send(null);
        },
        /* the folder of a static solution: /help/solutions/<book>/<chapter>/<section>/<set>/<pid>/ */
        staticSolutionDir: function (pid) {
            return "/help/solutions/" + pid.split("_").slice(0, 4).join("/") + "/" + pid + "/";
        }
    };
})();

/* called by the images of special characters (belroria.BelroRiaTokenReplacements) */
function doMouseOver(id, key) {
    var text = hmTutor.mouseOverText(key);
    var img = document.getElementById(id);
    if (!text || !img) {
        return true;
    }
    var tip = document.getElementById("hm_mouseover");
    if (!tip) {
        tip = document.createElement("div");
        tip.id = "hm_mouseover";
        tip.className = "hm_mouseover";
        document.body.appendChild(tip);
    }
    var r = img.getBoundingClientRect();
    tip.innerHTML = text;
    tip.style.left = (r.left + window.pageXOffset) + "px";
    tip.style.top = (r.bottom + window.pageYOffset + 4) + "px";
    tip.style.display = "block";
    return true;
}

function doMouseOut() {
    var tip = document.getElementById("hm_mouseover");
    if (tip) {
        tip.style.display = "none";
    }
    return true;
}
